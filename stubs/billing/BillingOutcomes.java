// Stand-in for Play billing's fixed results, with its public response codes
// (OK 0, SERVICE_DISCONNECTED -1, FEATURE_NOT_SUPPORTED -2, SERVICE_TIMEOUT -3,
// BILLING_UNAVAILABLE 3, DEVELOPER_ERROR 5, ERROR 6).
package billing;

public final class BillingOutcomes {
    public static final BillingOutcome OK = new BillingOutcome(0, "");
    public static final BillingOutcome ALREADY_CONNECTED = new BillingOutcome(0, "Service connection is valid. No need to re-initialize.");
    public static final BillingOutcome NOT_READY = new BillingOutcome(-1, "Service connection is disconnected.");
    public static final BillingOutcome FEATURE_UNSUPPORTED = new BillingOutcome(-2, "Querying product details is not supported.");
    public static final BillingOutcome TIMEOUT = new BillingOutcome(-3, "Timeout communicating with service.");
    public static final BillingOutcome UNAVAILABLE = new BillingOutcome(3, "Billing service unavailable on device.");
    public static final BillingOutcome CONNECTING = new BillingOutcome(5, "Client is already in the process of connecting to billing service.");
    public static final BillingOutcome INVALID_PRODUCT_TYPE = new BillingOutcome(5, "Please provide a valid product type.");
    public static final BillingOutcome INVALID_TOKEN = new BillingOutcome(5, "Invalid purchase token.");
    public static final BillingOutcome ERROR = new BillingOutcome(6, "An internal error occurred.");
}
