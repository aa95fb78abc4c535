// Stand-in for Google Play services' measurement upload flags; values are set by whoever configures the registry.
package com.google.android.gms.internal.measurement;

public final class n7 {
    public static final FlagValue b = new FlagValue(0L);
    public static final FlagValue g = new FlagValue(0L);
    public static final FlagValue p = new FlagValue(0L);
    public static final FlagValue u = new FlagValue(0L);
    public static final FlagValue y = new FlagValue(0L);
    public static final FlagValue A = new FlagValue(0L);
    public static final FlagValue C = new FlagValue(0L);
}
