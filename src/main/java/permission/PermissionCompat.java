package permission;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Runtime permission calls.
 */
public final class PermissionCompat {
    public static final Object LOCK = new Object();

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** 0 when granted, -1 when not. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
