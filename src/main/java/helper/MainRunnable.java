package helper;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

/**
 * Kind 0 dims the screen, 1 starts and binds LocalService, 2 refreshes the controls that depend on
 * Pro after restartService.
 */
public final class MainRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                // Brightness for this window only, on the 0 to 1 scale: near-black but not off,
                // with the system setting untouched.
                attributes.screenBrightness = 0.01f;
                activity.getWindow().setAttributes(attributes);
                return;
            case 1:
                // Started before being bound, so the service keeps running when the screen
                // unbinds.
                activity.startService(activity.serviceIntent);
                activity.bindService(activity.serviceIntent, activity.serviceConnection, Context.BIND_AUTO_CREATE);
                activity.serviceBound = true;
                return;
            // Kind 2 and any other value land here.
            default:
                activity.proLayout.setVisibility(View.GONE);
                // The microphone is a Pro control; blocked it stays as onResume showed it
                if (LocalService.micState != 1) {
                    activity.micButton.setVisibility(MainActivity.isPro ? View.VISIBLE : View.GONE);
                }
        }
    }
}
