// Stand-in for Play billing's BillingClientStateListener (the setup answer).
package billing;

public interface SetupListener {
    void queryPurchases(BillingOutcome outcome);
}
