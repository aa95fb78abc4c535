package permission;

import android.app.Activity;

/**
 * Whether to explain a permission before asking again.
 */
public final class RationaleCompat {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // False before the first request and after "don't ask again".
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
