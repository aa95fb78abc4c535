package app.measurement;

import com.google.android.gms.internal.measurement.l7;
import com.google.android.gms.internal.measurement.n7;

import java.util.List;

/**
 * Supplies an int flag; the stored long is narrowed with a plain cast.
 */
public final class IntFlagR2 implements FlagSupplier {
    public static final IntFlagR2 INSTANCE = new IntFlagR2();

    @Override
    public final Object get() {
        // Reading the flag list makes sure the flag registry is initialized.
        List flags = Flags.all;
        ((n7) l7.m.a()).getClass();
        return (int) ((Long) n7.y.b()).longValue();
    }
}
