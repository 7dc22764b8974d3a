package epic.mychart.android.library.utilities;

/**
 * Reads and writes single values in the app's preference store.
 */
public final class HealthLinkUtils {
    private HealthLinkUtils() {
    }

    public static String getKeyPrefix() {
        return "";
    }

    public static String getString(String key) {
        return PreferenceUtils.readString(key);
    }

    public static void setString(String key, String value) {
        PreferenceUtils.putString(key, value);
    }

    public static void putString(String key, String value) {
        setString(key, value);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceUtils.getPreferences().getBoolean(key, defaultValue);
    }

    public static boolean getBooleanPreference(String key) {
        return getBoolean(key);
    }

    public static void setBoolean(String key, boolean value) {
        PreferenceUtils.getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public static Boolean storeBoolean(String key, boolean value) {
        setBoolean(key, value);
        return value;
    }

    public static void remove(String key) {
        PreferenceUtils.getPreferences().edit().remove(key).apply();
    }
}
