package androidx.base;

import android.util.Log;

public class gw {
    public static void a(StringBuilder sb, String s, String tag) {
        Log.d(tag, sb.append(s).toString());
    }
}
