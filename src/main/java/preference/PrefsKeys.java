package preference;

import android.content.Context;

/**
 * Where the app's settings are stored.
 */
public final class PrefsKeys {
    /** The settings screen's file, the default preferences name. */
    public static String getPrefsName(Context context) {
        // Must equal the default preferences name, e.g. package "a.b" gives "a.b_preferences".
        return context.getPackageName() + "_preferences";
    }
}
