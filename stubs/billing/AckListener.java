// Stand-in for Play billing's AcknowledgePurchaseResponseListener (called when the purchase is acknowledged).
package billing;

public interface AckListener {
    /**
     * Gets no BillingResult, unlike the library's acknowledge listener.
     */
    void unlockPro();
}
