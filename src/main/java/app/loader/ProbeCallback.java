/*
 * Two int-returning queries about a package; probeState also takes a refresh flag.
 */
package app.loader;

import android.content.Context;

public interface ProbeCallback {
    int probeState(Context context, String pkg, boolean refresh);

    int resolveVersion(Context context, String pkg);
}
