package compat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for an activity. Kind 2: the close broadcast, finishes the activity.
 */
public final class CloseReceiver extends BroadcastReceiver {
    public final int kind;
    public final Activity activity;

    public CloseReceiver(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kind is not checked here: every broadcast this receiver is registered for finishes the
        // activity.
        activity.finish();
    }
}
