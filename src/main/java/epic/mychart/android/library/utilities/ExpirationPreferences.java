package epic.mychart.android.library.utilities;

/**
 * The app's expiration date as stored in the preference store (a server date string).
 */
public final class ExpirationPreferences {
    private static final String KEY_EXPIRATION_DATE = "Preference_ExpirationDate";

    private ExpirationPreferences() {
    }

    public static boolean hasExpirationDate() {
        return !UrlUtils.isNullOrEmpty(getExpirationDate());
    }

    public static String getExpirationDate() {
        return PreferenceUtils.getString(KEY_EXPIRATION_DATE, null);
    }
}
