package androidx.base;

public class StringFormatter {
    public static String concat(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }
}
