package app.measurement;

import com.google.android.gms.internal.measurement.ga;
import com.google.android.gms.internal.measurement.ia;

import java.util.List;

/**
 * Supplies a boolean flag value read from the measurement flag registry.
 */
public final class BooleanFlagT1 implements FlagSupplier {
    public static final BooleanFlagT1 INSTANCE = new BooleanFlagT1();

    @Override
    public final Object get() {
        // Reading the flag list makes sure the flag registry is initialized.
        List flags = Flags.all;
        ((ia) ga.m.l.a()).getClass();
        return ((Boolean) ia.a.b()).booleanValue();
    }
}
