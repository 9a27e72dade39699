package androidx.base;

import android.util.Log;

public class DebugLogger {
    public static void log(StringBuilder sb, String s, String tag) {
        Log.d(tag, sb.append(s).toString());
    }
}
