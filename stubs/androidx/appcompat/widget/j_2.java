// Stand-in for Play billing's timeout answers (R8-merged): kind 7 for the purchases query,
// kind 8 for the product details query.
package androidx.appcompat.widget;

import billing.BillingConnection;
import billing.BillingOutcome;
import billing.BillingOutcomes;
import billing.PurchasesQueryListener;

import billinglog.BillingLogs;

import callback.ResultCallback;

import com.google.android.gms.internal.play_billing.i_2;

import java.util.ArrayList;

public final class j_2 implements Runnable {
    public final BillingConnection connection;
    public final Object listener;
    public final int kind;

    public j_2(BillingConnection connection, Object listener, int kind) {
        this.connection = connection;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final BillingOutcome result = BillingOutcomes.TIMEOUT;
        if (kind == 7) {
            connection.logger.o(BillingLogs.failure(24, 9, result));
            ((PurchasesQueryListener) listener).onPurchasesQueried(result, i_2.p);
        } else {
            connection.logger.o(BillingLogs.failure(24, 7, result));
            ((ResultCallback) listener).onResult(result, new ArrayList<>());
        }
    }
}
