package com.google.android.gms.internal.measurement;

// Stand-in for Google Play services' measurement flag: holds one settable flag value.
public final class FlagValue {
    public volatile Object value;

    public FlagValue(Object value) {
        this.value = value;
    }

    public Object b() {
        return value;
    }
}
