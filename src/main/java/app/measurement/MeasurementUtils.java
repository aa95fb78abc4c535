package app.measurement;

/**
 * Helpers for measurement values.
 */
public final class MeasurementUtils {
    // A decimal number with an optional sign, fraction and exponent, e.g. "-1.5e3" or ".5".
    public static boolean isNumeric(String s) {
        // Null is never numeric, and no spaces are allowed; "1." matches but "." and "1e" do not.
        return s != null && s.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    }
}
