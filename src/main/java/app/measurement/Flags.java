package app.measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registered flags; reading any field initializes the registry.
 */
public final class Flags {
    /**
     * Declared first, because the flags below add themselves to it while this class initializes.
     */
    public static final List all = Collections.synchronizedList(new ArrayList());
    // Bytes of one upload batch.
    public static final Flag maxBatchBytes = new Flag(IntFlagR2.INSTANCE);
    // Events of one upload batch.
    public static final Flag maxBatchCount = new Flag(IntFlagR1.INSTANCE);
}
