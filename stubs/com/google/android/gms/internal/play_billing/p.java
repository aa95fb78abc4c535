// Stand-in for Play billing's internal logging.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class p {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.w(tag, msg);
    }
}
