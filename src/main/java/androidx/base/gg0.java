package androidx.base;

/** A log line's start: new StringBuilder(prefix). */
public class gg0 {
    public static StringBuilder a(String prefix) {
        return new StringBuilder(prefix);
    }
}
