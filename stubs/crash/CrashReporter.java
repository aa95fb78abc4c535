// Stand-in for Firebase Crashlytics: records the app's non-fatal exceptions to the log.
package crash;

import android.util.Log;

public final class CrashReporter {
    public static CrashReporter instance;

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public final void recordException(Throwable e) {
        Log.w("CrashReporter", "non-fatal exception", e);
    }
}
