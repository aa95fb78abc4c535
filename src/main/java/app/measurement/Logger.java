package app.measurement;

import android.util.Log;

/**
 * Measurement log; the warn channel writes warnings to the Android log.
 */
public final class Logger {
    public final Channel warn = new Channel();

    public static final class Channel {
        // Writes "message: value" as a warning.
        public void log(Object value, String message) {
            // The tag is always Measurement, and a null value prints as null.
            Log.w("Measurement", message + ": " + value);
        }
    }
}
