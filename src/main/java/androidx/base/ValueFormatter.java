/*
 * Appends value and then suffix to sb, changing sb itself, and returns the builder's whole text;
 * e.g. "x", 3, "px" gives "x3px".
 */
package androidx.base;

public class ValueFormatter {
    public static String appendToString(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
