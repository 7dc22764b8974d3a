/*
 * Forwards each boolean read and write unchanged to HealthLinkUtils, adding no logic of its own.
 */
package epic.mychart.android.library.utilities;

/**
 * Boolean flags in the app's preference store.
 */
public final class SharedPreferencesUtil {
    private SharedPreferencesUtil() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return HealthLinkUtils.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        HealthLinkUtils.setBoolean(key, value);
    }
}
