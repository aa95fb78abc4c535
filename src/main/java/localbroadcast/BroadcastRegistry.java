package localbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Broadcasts inside the app's process. Callers register in receivers (by receiver) and actions
 * (by action) under the lock of receivers.
 */
public final class BroadcastRegistry {
    private static BroadcastRegistry instance;

    /**
     * receivers and actions must change together under this lock, or sendBroadcast can see one
     * without the other.
     */
    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    private BroadcastRegistry(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls share one registry; it holds the application context,
     * never the caller's.
     */
    public static synchronized BroadcastRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastRegistry(context.getApplicationContext());
        }
        return instance;
    }

    /** Delivers the intent on the main thread to the live records whose filter matches it. */
    public boolean sendBroadcast(Intent intent) {
        // Matches are copied under the lock and delivered outside it, so onReceive may register or
        // unregister freely.
        final ArrayList<ReceiverRecord> matched = new ArrayList<>();
        synchronized (receivers) {
            // Only records under the intent's exact action are tried; a null action finds nothing
            // unless registered under null.
            ArrayList<ReceiverRecord> list = actions.get(intent.getAction());
            if (list != null) {
                for (ReceiverRecord record : list) {
                    // match returns a negative code on mismatch; the last argument is only a log
                    // tag.
                    if (record.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()), intent.getScheme(), intent.getData(), intent.getCategories(), "BroadcastRegistry") >= 0) {
                        matched.add(record);
                    }
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        // Posting makes delivery asynchronous and on the main thread, even when sent from it.
        handler.post(() -> {
            for (ReceiverRecord record : matched) {
                // Unregistered since it was sent
                if (!record.dead) {
                    record.receiver.onReceive(context, intent);
                }
            }
        });
        // True means queued for at least one record, not that any receiver has run.
        return true;
    }
}
