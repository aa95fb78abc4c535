// Stand-in for Play billing's connection to the Play Store's billing service.
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import billinglog.BillingLogs;

import com.google.android.gms.internal.play_billing.p;

public final class PlayServiceConnection implements ServiceConnection {
    public final BillingConnection connection;
    public final SetupListener listener;

    public PlayServiceConnection(BillingConnection connection, SetupListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        p.d("BillingClient", "Billing service connected.");
        connection.state = 2;
        connection.productDetailsSupported = true;
        connection.logger.q(BillingLogs.success(6));
        // Reports OK at once, but Play billing first checks that billing is supported.
        listener.queryPurchases(BillingOutcomes.OK);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        p.e("BillingClient", "Billing service disconnected.");
        // Play billing also calls the listener's onBillingServiceDisconnected.
        connection.state = 0;
    }
}
