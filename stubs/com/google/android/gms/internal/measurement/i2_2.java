// Stand-in for Google Play services' measurement event: its time in ms and its size in bytes.
package com.google.android.gms.internal.measurement;

public final class i2_2 {
    public long time;
    public int size;

    public long t() { return time; }
    public int d() { return size; }
}
