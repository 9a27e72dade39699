package androidx.base;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Server helpers: a non-empty check, the app's version, an act's URL and a request's sign. */
public class ApiUtils {
    public static final String SIGN_KEY = "hzllq-sign-2024";

    public static boolean isNotEmpty(String s) {
        // Blank strings and the literal text null count as empty, e.g. "  " and "null" both give
        // false.
        return s != null && !s.trim().isEmpty() && !"null".equals(s);
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure gives an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String buildUrl(String act) {
        // act and the app id are added exactly as given, without URL encoding.
        return ApiConfig.baseUrl + "/api.php?act=" + act + "&app=" + ApiConfig.appId;
    }

    public static String sign(String query) {
        try {
            // The key is added after the query before hashing, and each digest byte becomes two
            // lowercase hex digits, giving 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest((query + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // The Java platform must provide MD5, so this only wraps an unexpected failure as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
