/*
 * Reads and writes strings in one private shared-preferences file. The file is opened again on
 * every call through the application context the manager holds, so that context must be set before
 * the first call. A missing key reads as the empty string in readString and as the caller's
 * default in getString.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The app's one preference store, the "_sys" shared preferences that the other preference
 * helpers read and write as well.
 */
public final class PreferenceUtils {
    static final String PREFS_NAME = "_sys";

    private PreferenceUtils() {
    }

    static SharedPreferences getPreferences() {
        return MyChartManager.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String readString(String key) {
        return getPreferences().getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        if (value == null) {
            // Null deletes the key instead of storing a value, so a later read falls back to the
            // missing-key default.
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }
}
