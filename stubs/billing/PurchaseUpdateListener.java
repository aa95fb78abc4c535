// Stand-in for Play billing's PurchasesUpdatedListener.
package billing;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchaseUpdate(BillingOutcome result, List list);
}
