// Stand-in for Play billing's logger of billing calls: writes the records to the log.
package com.google.android.gms.internal.measurement;

import android.util.Log;

import billinglog.BillingLogs;

public final class n3_2 {
    /** A failed call. */
    public final void o(BillingLogs log) {
        Log.w("BillingLogger", "operation " + log.operation + " failed, reason " + log.reason + ", response " + log.outcome.responseCode);
    }

    /** A call that succeeded. */
    public final void q(BillingLogs log) {
        Log.d("BillingLogger", "operation " + log.operation + " succeeded");
    }
}
