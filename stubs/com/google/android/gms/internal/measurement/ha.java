// Stand-in for Google Play services' measurement flags interface that ia implements.
package com.google.android.gms.internal.measurement;

public interface ha {
}
