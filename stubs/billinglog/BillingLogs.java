// Stand-in for Play billing's log records: the operation, the reason of a failure and its result.
package billinglog;

import billing.BillingOutcome;

public final class BillingLogs {
    public final int reason;
    public final int operation;
    public final BillingOutcome outcome;

    public BillingLogs(int reason, int operation, BillingOutcome outcome) {
        this.reason = reason;
        this.operation = operation;
        this.outcome = outcome;
    }

    public static BillingLogs failure(int reason, int operation, BillingOutcome outcome) {
        return new BillingLogs(reason, operation, outcome);
    }

    public static BillingLogs success(int operation) {
        return new BillingLogs(0, operation, null);
    }
}
