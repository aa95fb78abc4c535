// Stand-in for Play billing's async queries (R8-merged): kind 2 queries the purchases, kind 3 the
// product details. Runs off the main thread and answers on the UI handler.
package billing;

import callback.ResultCallback;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class BillingTask implements Runnable {
    public final BillingConnection connection;
    public final Object query;
    public final Object listener;
    public final int kind;

    public BillingTask(BillingConnection connection, Object query, Object listener, int kind) {
        this.connection = connection;
        this.query = query;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            // The purchases the store holds for this user.
            final List<Purchase> held = new ArrayList<>(connection.purchases);
            // Ignores the query; Play billing returns only purchases of the asked type.
            connection.getUiHandler().post(() -> ((PurchasesQueryListener) listener).onPurchasesQueried(BillingOutcomes.OK, held));
        } else {
            // The details of the asked products that the store knows: none here.
            connection.getUiHandler().post(() -> ((ResultCallback) listener).onResult(BillingOutcomes.OK, new ArrayList<>()));
        }
    }
}
