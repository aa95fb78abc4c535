package app.measurement;

import com.google.android.gms.internal.measurement.i9;
import com.google.android.gms.internal.measurement.k9;

import java.util.List;

/**
 * Supplies a boolean flag value read from the measurement flag registry.
 */
public final class BooleanFlagT0 implements FlagSupplier {
    public static final BooleanFlagT0 INSTANCE = new BooleanFlagT0();

    @Override
    public final Object get() {
        // Reading the flag list makes sure the flag registry is initialized.
        List flags = Flags.all;
        ((k9) i9.m.l.a()).getClass();
        return ((Boolean) k9.a.b()).booleanValue();
    }
}
