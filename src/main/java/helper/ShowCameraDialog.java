package helper;

import android.view.View;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

/**
 * UI updates run on the UI thread. Kinds 2, 3 and 8: Pro was unlocked; 4: the camera has not
 * started; 5: the network status.
 */
public final class ShowCameraDialog implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ShowCameraDialog(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 4:
                LocalService service = activity.localService;
                // Without a bound service, or in any state but 2, the panel shows; this case never
                // hides it.
                if (service == null || service.getState() != 2) {
                    activity.noCameraLayout.setVisibility(View.VISIBLE);
                }
                return;
            case 5:
                activity.updateNetworkStatus();
                return;
            // Kinds 2, 3 and 8 land here, as does any kind not handled above.
            default:
                activity.proButton.setVisibility(View.GONE);
                // isPro is set: the panel closes and the microphone shows
                new MainRunnable(activity, 2).run();
        }
    }
}
