package androidx.base;

/** The sign of one param: prefix and value, as d81.g signs a query. */
public class p7 {
    public static String a(String prefix, String value) {
        return d81.g(prefix + value);
    }
}
