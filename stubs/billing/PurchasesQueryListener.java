// Stand-in for Play billing's PurchasesResponseListener.
package billing;

import java.util.List;

public interface PurchasesQueryListener {
    void onPurchasesQueried(BillingOutcome result, List list);
}
