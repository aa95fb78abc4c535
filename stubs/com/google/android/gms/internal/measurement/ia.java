// Stand-in for Google Play services' measurement boolean flag; its value is set by whoever configures the registry.
package com.google.android.gms.internal.measurement;

public final class ia {
    public static final FlagValue a = new FlagValue(false);
}
