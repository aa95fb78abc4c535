// Stand-in for Google Play services' measurement flag supplier: hands out the flags object it holds.
package com.google.android.gms.internal.measurement;

public final class l7 {
    public static final l7 m = new l7(new n7());
    public final Object value;

    public l7(Object value) {
        this.value = value;
    }

    public Object a() {
        return value;
    }
}
