package helper;

import android.widget.Toast;

import com.welmerio.webcam.MainActivity;

/**
 * Shows a message of the service as a toast; mode is the toast's duration.
 */
public final class ShowMessageTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int mode;

    public ShowMessageTask(MainActivity activity, String message, int mode) {
        this.activity = activity;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The previous toast is cancelled so a new message replaces it rather than waiting behind
        // it.
        if (activity.toast != null) {
            activity.toast.cancel();
        }
        // mode is passed straight on as Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        activity.toast = Toast.makeText(activity, message, mode);
        activity.toast.show();
    }
}
