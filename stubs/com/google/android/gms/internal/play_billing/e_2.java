// Stand-in for Play billing's internal immutable list factory.
package com.google.android.gms.internal.play_billing;

import java.util.Collection;

public final class e_2 {
    public static final c_2 m = i_2.p;

    /** An immutable copy of the list. */
    public static c_2 r(Collection<?> list) {
        return new c_2(list.toArray());
    }
}
