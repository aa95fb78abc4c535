package platform;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class SdkVersions {
    /** POST_NOTIFICATIONS is a runtime permission from API 33. */
    public static boolean supportsPostNotifications() {
        // Below it notifications need no runtime request.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
