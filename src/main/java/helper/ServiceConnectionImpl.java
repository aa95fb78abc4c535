/*
 * Takes the LocalService from the binder, stores it on the activity and makes the activity its UI
 * callback, then hooks up the texture listener. A texture that is already available gets no later
 * available callback, so restartService runs here.
 */
package helper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

/**
 * Hands the bound LocalService to the screen and starts the camera once the preview is available.
 */
public final class ServiceConnectionImpl implements ServiceConnection {
    public final MainActivity activity;

    public ServiceConnectionImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        LocalService service = ((LocalService.LocalBinder) binder).getService();
        activity.localService = service;
        service.uiCallback = activity;
        activity.textureView.setSurfaceTextureListener(activity.surfaceTextureListener);
        if (activity.textureView.isAvailable()) {
            activity.restartService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Null here makes the slider and touch listeners return early.
        activity.localService = null;
    }
}
