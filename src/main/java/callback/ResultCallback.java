package callback;

import billing.BillingOutcome;

import com.welmerio.webcam.MainActivity;
import com.zbjt.apk.R;

import java.util.List;

/**
 * Answers of billing queries. Kind 14 answers the purchase button's product details query.
 */
public final class ResultCallback {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Shows the billing result under the purchase button; no known product means Pro can't be bought here.
    public final void onResult(BillingOutcome outcome, List list) {
        // target must be the MainActivity; any other object throws ClassCastException.
        final MainActivity mainActivity = (MainActivity) target;
        // Code 0 with no products shows the unavailable text; otherwise the outcome's own message
        // is used.
        final String text = outcome.responseCode == 0 && list.isEmpty() ? mainActivity.getString(R.string.pro_unavailable) : outcome.debugMessage;
        // The text is worked out here, and only the view change runs on the UI thread.
        mainActivity.runOnUiThread(() -> mainActivity.purchaseStatusText.setText(text + " (" + outcome.responseCode + ")"));
    }
}
