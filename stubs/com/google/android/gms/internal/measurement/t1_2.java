// Stand-in for Google Play services' measurement string audience filter: an operator with an expression or a list, and
// case sensitivity; an unset field is null.
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

public final class t1_2 {
    public Integer type;
    public String expression;
    public boolean caseSensitive;
    public List<String> list = new ArrayList<>();

    public boolean y() { return type != null; }
    public int z() { return type; }
    public int q() { return list.size(); }
    public boolean x() { return expression != null; }
    public boolean v() { return caseSensitive; }
    public String t() { return expression; }
    public List<String> u() { return list; }
}
