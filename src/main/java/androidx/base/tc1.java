package androidx.base;

import android.util.Log;

/** Logs an error: the line's start, then the error's message. */
public class tc1 {
    public static void a(Throwable e, StringBuilder line, String tag) {
        Log.e(tag, line.append(e.getMessage()).toString());
    }
}
