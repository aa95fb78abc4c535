// Stand-in for Google Play services' measurement numeric audience filter: an operator with a value or, for "between", a
// low and a high bound; an unset field is null.
package com.google.android.gms.internal.measurement;

public final class p1_2 {
    public Integer type;
    public String value;
    public String low;
    public String high;

    public boolean w() { return type != null; }
    public int B() { return type; }
    public boolean A() { return low != null; }
    public boolean z() { return high != null; }
    public boolean x() { return value != null; }
    public String u() { return low; }
    public String t() { return high; }
    public String s() { return value; }
}
