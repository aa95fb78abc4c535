// Stand-in for Google Play services' measurement flag registry entry: supplies the k9 flags object.
package com.google.android.gms.internal.measurement;

public final class i9 {
    public static final i9 m = new i9();
    public final l7 l = new l7(new k9());
}
