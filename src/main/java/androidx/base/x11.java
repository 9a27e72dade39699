package androidx.base;

import android.content.SharedPreferences;

/** The app's small settings file: a the preferences ("myshow_value"), a(key, value) stores a value. */
public class x11 {
    public static SharedPreferences a;

    public static void a(String key, String value) {
        a.edit().putString(key, value).apply();
    }
}
