// Stand-in for Google Play billing's client (BillingClient): its connection state, purchases and
// queries. There is no Play Store here, so it holds no purchases unless a test adds one.
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billinglog.BillingLogs;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.gms.internal.play_billing.p;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingConnection {
    public final n3_2 logger = new n3_2();
    // 0 disconnected, 1 connecting, 2 connected, 3 closed
    public int state;
    public boolean productDetailsSupported;
    public PlayServiceConnection serviceConnection;
    public final Context context;
    public final String libraryVersion = "stand-in";
    /** Purchases the store holds for this user; only a test fills it. */
    public final List<Purchase> purchases = new ArrayList<>();
    /** Runs the queries one after another, off the main thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The listener is dropped, so this stub never reports purchase updates, while BillingClient
     * passes them to its PurchasesUpdatedListener.
     */
    public BillingConnection(Context context, PurchaseUpdateListener listener) {
        this.context = context.getApplicationContext();
    }

    public final boolean isReady() {
        return state == 2;
    }

    public final Handler getUiHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** Runs the task off the main thread; when it takes too long it is cancelled and timeout answers. */
    public final Future<?> runAsync(BillingTask task, long timeoutMs, Runnable timeout, Handler handler) {
        try {
            final Future<?> future = executor.submit(task);
            handler.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    p.e("BillingClient", "Async task is taking too long, cancel it!");
                    timeout.run();
                }
            }, (long) (timeoutMs * 0.95));
            return future;
        } catch (RuntimeException e) {
            p.e("BillingClient", "Async task throws exception!");
            return null;
        }
    }

    public final BillingOutcome connectionResult() {
        return state == 0 || state == 3 ? BillingOutcomes.NOT_READY : BillingOutcomes.ERROR;
    }

    /** Acknowledges the held purchase with the token; the listener unlocks Pro on that answer. */
    public final void acknowledge(AckParams params, AckListener listener) {
        // When not ready, this returns without calling the listener; BillingClient instead answers
        // it with SERVICE_DISCONNECTED.
        if (!isReady()) {
            logger.o(BillingLogs.failure(2, 3, BillingOutcomes.NOT_READY));
            return;
        }
        for (Purchase purchase : purchases) {
            JSONObject json = purchase.c;
            if (params.purchaseToken.equals(json.optString("token", json.optString("purchaseToken")))) {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                logger.q(BillingLogs.success(3));
                listener.unlockPro();
                return;
            }
        }
        p.e("BillingClient", "No purchase holds this token.");
        logger.o(BillingLogs.failure(5, 3, BillingOutcomes.INVALID_TOKEN));
    }
}
