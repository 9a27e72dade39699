package androidx.base;

public class gg0 {
    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
