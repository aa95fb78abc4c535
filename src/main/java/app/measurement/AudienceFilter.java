/*
 * Evaluates audience filter criteria: numeric comparisons against a BigDecimal and string matches
 * against a value. Each evaluator answers true or false, or null when the criteria lacks an
 * operator, lacks its operands or holds an operand that cannot be parsed. Both static evaluators
 * read the criteria only through its accessors, checking presence flags before parsing the stored
 * strings, and negate flips a result while keeping null. Instances carry an id and a name plus
 * nullable Boolean and Long fields.
 */
package app.measurement;

import com.google.android.gms.internal.measurement.p1_2;
import com.google.android.gms.internal.measurement.t1_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AudienceFilter {
    public final int id;
    public final String name;
    public Boolean booleanResult;
    public Long longResult;
    public Boolean booleanAlt;
    public Long longAlt;

    public AudienceFilter(String name, int id) {
        this.name = name;
        this.id = id;
    }

    // Operator 2 is "less than", 3 "greater than", 4 "equal" (within twice the tolerance when one is given), 5 "between".
    public static Boolean evaluateNumeric(BigDecimal cVal,
                                          p1_2 criteria, double param) {
        util.Checks.checkNotNull(criteria);
        // Returns null when no operator is set or the operator is 1.
        boolean hasOperator = criteria.w();
        if (hasOperator) {
            int cmp = criteria.B();
            if (cmp != 1) {
                // Operator 5 needs both bounds present; every other operator needs the single
                // value.
                if (criteria.B() == 5) {
                    boolean hasLow = criteria.A();
                    if (!hasLow) return null;
                    boolean hasHigh = criteria.z();
                    if (!hasHigh) return null;
                } else {
                    boolean hasVal = criteria.x();
                    if (!hasVal) return null;
                }
                BigDecimal loDec;
                BigDecimal highDec;
                BigDecimal exactDec;
                if (criteria.B() == 5) {
                    String lowBound = criteria.u();
                    // Operands are stored as strings; one that isNumeric rejects or BigDecimal
                    // cannot parse gives null rather than an exception.
                    if (!MeasurementUtils.isNumeric(lowBound)) return null;
                    String hiStr = criteria.t();
                    if (!MeasurementUtils.isNumeric(hiStr)) return null;
                    try {
                        loDec = new BigDecimal(lowBound);
                        highDec = new BigDecimal(hiStr);
                        exactDec = null;
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                } else {
                    String valStr = criteria.s();
                    if (!MeasurementUtils.isNumeric(valStr)) return null;
                    try {
                        exactDec = new BigDecimal(valStr);
                        loDec = null;
                        highDec = null;
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                }
                if (cmp == 5 ? loDec != null : exactDec != null) {
                    // cmp - 1 maps operator 2 to case 1, 3 to case 2 and so on, and unknown
                    // operators fall to the default and give null.
                    switch (cmp - 1) {
                        case 1:
                            if (exactDec == null) return null;
                            if (cVal.compareTo(exactDec) >= 0) return false;
                            return true;
                        case 2:
                            if (exactDec == null) return null;
                            if (cVal.compareTo(exactDec) <= 0) return false;
                            return true;
                        case 3:
                            if (exactDec == null) return null;
                            // With a nonzero param, equality becomes membership in the open range
                            // exactDec ± 2·param: for value 10 and param 0.5 the range is (9, 11),
                            // so 9 and 11 give false and 10.5 gives true.
                            if (param != 0.0D) {
                                BigDecimal need, maxDec = new BigDecimal(param);
                                maxDec = maxDec.multiply(new BigDecimal(2));
                                need = exactDec.subtract(maxDec);
                                if (cVal.compareTo(need) <= 0 || cVal.compareTo(exactDec.add(new BigDecimal(param).multiply(
                                        new BigDecimal(2)))) >= 0) return false;
                                return true;
                            }
                            // compareTo ignores scale, so 2.0 and 2.00 count as equal.
                            return cVal.compareTo(exactDec) == 0;
                        case 4:
                            if (loDec == null) return null;
                            // Between is inclusive: with bounds 1 and 5, both 1 and 5 give true.
                            if (cVal.compareTo(loDec) < 0 || cVal.compareTo(highDec) > 0) return false;
                            return true;
                        default:
                            return null;
                    }
                }
                return null;
            }
        }
        return null;
    }

    public static Boolean evaluateString(String str1, t1_2 criteria, Logger dbg) {
        util.Checks.checkNotNull(criteria);
        // A null value always gives null, never false.
        if (str1 == null) return null;
        if (criteria.y() && criteria.z() != 1) {
            // Operator 7 checks the list through q() being nonzero; every other operator needs the
            // string operand flag.
            if (criteria.z() == 7) {
                if (criteria.q() == 0) return null;
            } else {
                boolean hasStr = criteria.x();
                if (!hasStr) return null;
            }
            int stdmethod = criteria.z();
            boolean caseProp = criteria.v();
            String pt = criteria.t();
            String ct = pt;
            // Unless the filter is case sensitive, the operand and the list are upper-cased in
            // Locale.ENGLISH, so "abc" and "ABC" compare equal; a regex keeps its pattern text and
            // relies on the flags below.
            if (!caseProp && stdmethod != 2 && stdmethod != 7) ct = pt.toUpperCase(Locale.ENGLISH);
            List<String> alt = null;
            if (criteria.q() != 0) {
                List<String> list3 = criteria.u();
                alt = list3;
                if (!caseProp) {
                    List<String> up = new ArrayList<>(alt.size());
                    for (String s : alt) {
                        up.add(s.toUpperCase(Locale.ENGLISH));
                    }
                    alt = Collections.unmodifiableList(up);
                }
            }
            String rgx = stdmethod == 2 ? pt : null;
            // Operator 7 goes on only with a non-empty list; the others only with a non-null
            // operand.
            boolean chkAlt = stdmethod == 7 ? (alt != null && !alt.isEmpty()) : (ct != null);
            if (chkAlt) {
                String input = str1;
                // The input is upper-cased to match the operand, except for a regex, where the
                // pattern flags handle case.
                if (!caseProp && stdmethod != 2) input = str1.toUpperCase(Locale.ENGLISH);
                boolean res = false;
                // stdmethod - 1 maps operator 2 to regex, 3 to prefix, 4 to suffix, 5 to contains,
                // 6 to equals and 7 to list membership.
                switch (stdmethod - 1) {
                    case 1:
                        if (rgx == null) return null;
                        // Case-insensitive matching is used only when the filter is not case
                        // sensitive.
                        int flags = caseProp ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                        try {
                            Pattern pattern = Pattern.compile(rgx, flags);
                            res = pattern.matcher(input).matches();
                            return res;
                        } catch (PatternSyntaxException e) {
                            // An invalid pattern is logged and gives null instead of propagating
                            // the exception.
                            dbg.warn.log(rgx, "Invalid regular expression in REGEXP audience filter. expression");
                            return null;
                        }
                    case 2:
                        res = input.startsWith(ct);
                        return res;
                    case 3:
                        res = input.endsWith(ct);
                        return res;
                    case 4:
                        res = input.contains(ct);
                        return res;
                    case 5:
                        res = input.equals(ct);
                        return res;
                    case 6:
                        if (alt == null) return null;
                        // Membership is an exact match after case folding: input "home" matches a
                        // list holding "HOME" when the filter is not case sensitive.
                        res = alt.contains(input);
                        return res;
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    public static Boolean negate(Boolean flag, boolean negate) {
        if (flag == null) return null;
        // Acts as XOR: true with negate true gives false, and false with negate true gives true.
        return flag.booleanValue() != negate ? Boolean.TRUE : Boolean.FALSE;
    }
}
