/*
 * prefs must be assigned before put is called. apply writes to disk in the background, but the new
 * value is already visible to reads from prefs.
 */
package androidx.base;

import android.content.SharedPreferences;

/** The app's small settings file: prefs the preferences ("myshow_value"), put(key, value) stores a value. */
public class SpUtils {
    public static SharedPreferences prefs;

    public static void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
