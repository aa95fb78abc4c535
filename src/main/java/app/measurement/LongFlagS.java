package app.measurement;

import com.google.android.gms.internal.measurement.l7;
import com.google.android.gms.internal.measurement.n7;

import java.util.List;

/**
 * Supplies a long flag value read from the measurement flag registry.
 */
public final class LongFlagS implements FlagSupplier {
    public static final LongFlagS INSTANCE = new LongFlagS();

    @Override
    public final Object get() {
        // Reading the flag list makes sure the flag registry is initialized.
        List flags = Flags.all;
        ((n7) l7.m.a()).getClass();
        return ((Long) n7.g.b()).longValue();
    }
}
