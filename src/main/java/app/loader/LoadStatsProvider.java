/*
 * Produces a LoadCounts tally for a package, consulting a supplied ProbeCallback.
 */
package app.loader;

import android.content.Context;

public interface LoadStatsProvider {
    LoadCounts loadStats(Context context, String pkg, ProbeCallback probe);
}
