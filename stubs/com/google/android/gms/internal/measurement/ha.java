package com.google.android.gms.internal.measurement;

// Stand-in for Google Play services' measurement flags interface that ia implements.
public interface ha {
}
