// Stand-in for Google Play services' measurement flag registry entry: supplies the ia flags object.
package com.google.android.gms.internal.measurement;

public final class ga {
    public static final ga m = new ga();
    public final l7 l = new l7(new ia());
}
