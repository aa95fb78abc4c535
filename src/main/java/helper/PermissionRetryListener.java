package helper;

import android.view.View;

import com.welmerio.webcam.MainActivity;

import permission.PermissionCompat;

/**
 * A blocked button asks for its permission again: kind 0 the microphone, 1 the camera.
 */
public final class PermissionRetryListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public PermissionRetryListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Not request code 1: that one expects all of requiredPermissions. onResume shows the result.
        String permission = kind == 0 ? "android.permission.RECORD_AUDIO" : "android.permission.CAMERA";
        // Request code 2 for the microphone, 3 for the camera; any other kind asks for the camera
        // with code 2 plus kind.
        PermissionCompat.requestPermissions(activity, new String[]{permission}, 2 + kind);
    }
}
