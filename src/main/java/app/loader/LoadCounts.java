/*
 * Three public mutable counters, all starting at zero, updated directly by callers.
 */
package app.loader;

public final class LoadCounts {
    public int loaded = 0;
    public int failed = 0;
    public int skipped = 0;
}
