package epic.mychart.android.library.utilities;

/**
 * Named flags kept in the app's preference store.
 */
public final class FlagPreferences {
    private static final String PREFIX = "Flag_";

    private FlagPreferences() {
    }

    public static void setFlag(String key, boolean value) {
        HealthLinkUtils.setBoolean(PREFIX + key, value);
    }
}
