/*
 * Thin static wrappers over the platform's runtime permission calls: a request goes straight to
 * the activity, and a check tests the permission against the calling process's own pid and uid.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Runtime permission calls.
 */
public final class PermissionCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
