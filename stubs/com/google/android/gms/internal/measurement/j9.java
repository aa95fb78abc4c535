// Stand-in for Google Play services' measurement flags interface that k9 implements.
package com.google.android.gms.internal.measurement;

public interface j9 {
}
