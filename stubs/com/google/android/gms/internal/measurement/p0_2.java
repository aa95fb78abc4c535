// Stand-in for Google Play services' measurement remote config: app name q, version p, GMP app id o, measurement enabled n,
// install time m, instance id s and extra settings r.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class p0_2 {
    public String q;
    public String p;
    public String o;
    public boolean n;
    public long m;
    public String s;
    public Bundle r;
}
