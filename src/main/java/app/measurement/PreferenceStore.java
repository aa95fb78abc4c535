/*
 * Opens the measurement service's private shared preferences file once, at construction, and hands
 * that same instance out through getPreferences; the host goes to Component.
 */
package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The measurement service's shared preferences.
 */
public class PreferenceStore extends base.Component {
    public final SharedPreferences preferences;

    public PreferenceStore(core.ServiceHost host, Context context) {
        super(host);
        this.preferences = context.getSharedPreferences("app.measurement.prefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }
}
