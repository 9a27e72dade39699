package androidx.base;

import android.util.Log;

/** Logs an error: the line's start, then the error's message. */
public class ErrorLogger {
    public static void log(Throwable e, StringBuilder line, String tag) {
        Log.e(tag, line.append(e.getMessage()).toString());
    }
}
