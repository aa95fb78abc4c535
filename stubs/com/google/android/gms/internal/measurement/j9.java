package com.google.android.gms.internal.measurement;

// Stand-in for Google Play services' measurement flags interface that k9 implements.
public interface j9 {
}
