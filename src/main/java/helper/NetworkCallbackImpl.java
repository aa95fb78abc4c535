package helper;

import android.net.ConnectivityManager;
import android.net.Network;

import com.welmerio.webcam.MainActivity;

/**
 * Kind 1: a network came or went, the status is shown again on the UI thread.
 */
public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final int kind;

    public NetworkCallbackImpl(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onAvailable(Network network) {
        // Network callbacks arrive off the UI thread, so the redraw is posted; gaining and losing
        // a network both just show the current status.
        activity.runOnUiThread(new ShowCameraDialog(activity, 5));
    }

    @Override
    public void onLost(Network network) {
        activity.runOnUiThread(new ShowCameraDialog(activity, 5));
    }
}
