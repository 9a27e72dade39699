package androidx.base;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Server helpers: a non-empty check, b the app's version, f an act's URL, g a request's sign. */
public class d81 {
    public static final String SIGN_KEY = "hzllq-sign-2024";

    public static boolean a(String s) {
        return s != null && !s.trim().isEmpty() && !"null".equals(s);
    }

    public static String b(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String f(String act) {
        return b20.b + "/api.php?act=" + act + "&app=" + b20.a;
    }

    public static String g(String query) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((query + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
