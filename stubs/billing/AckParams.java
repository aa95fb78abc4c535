// Stand-in for Play billing's AcknowledgePurchaseParams.
package billing;

import common.ConstructorTag;

public final class AckParams {
    public String purchaseToken;

    public AckParams(ConstructorTag tag) {
    }
}
