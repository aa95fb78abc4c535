// Stand-in for Play billing's internal immutable list.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;

public class c_2 extends AbstractList<Object> {
    public final Object[] items;

    public c_2(Object[] items) {
        this.items = items;
    }

    @Override
    public final Object get(int index) {
        return items[index];
    }

    @Override
    public final int size() {
        return items.length;
    }
}
