// Stand-in for Google Play services' measurement flag: holds one settable flag value.
package com.google.android.gms.internal.measurement;

public final class FlagValue {
    public volatile Object value;

    public FlagValue(Object value) {
        this.value = value;
    }

    public Object b() {
        return value;
    }
}
