package androidx.base;

public class StringHelper {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }
}
