package compat;

import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

/**
 * OutputConfiguration (API 24) kept out of the callers, so older devices never load it.
 */
public final class OutputConfigHelper {
    /** Nothing to set up: the call marks where the API 24 class is first used. */
    public static void prepare() {
    }

    /**
     * Call only on API 24 or later; older devices lack this constructor.
     */
    public static OutputConfiguration create(Surface surface) {
        return new OutputConfiguration(surface);
    }
}
