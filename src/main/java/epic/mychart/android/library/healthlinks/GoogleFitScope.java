/*
 * Each constant holds the OAuth scope string for reading one kind of fitness data. getScope wraps
 * it in a Play services Scope for sign-in requests.
 */
package epic.mychart.android.library.healthlinks;

import com.google.android.gms.common.api.Scope;

/**
 * Google Fit read scopes, one per kind of data.
 */
public enum GoogleFitScope {
    ACTIVITY("https://www.googleapis.com/auth/fitness.activity.read"),
    LOCATION("https://www.googleapis.com/auth/fitness.location.read"),
    BODY("https://www.googleapis.com/auth/fitness.body.read"),
    HEART_RATE("https://www.googleapis.com/auth/fitness.heart_rate.read"),
    BLOOD_PRESSURE("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BLOOD_GLUCOSE("https://www.googleapis.com/auth/fitness.blood_glucose.read"),
    BODY_TEMPERATURE("https://www.googleapis.com/auth/fitness.body_temperature.read"),
    OXYGEN_SATURATION("https://www.googleapis.com/auth/fitness.oxygen_saturation.read"),
    NUTRITION("https://www.googleapis.com/auth/fitness.nutrition.read");

    private final String uri;

    GoogleFitScope(String uri) {
        this.uri = uri;
    }

    public Scope getScope() {
        // Creates a new Scope object on each call; Scope compares by its string, so two calls
        // still compare equal.
        return new Scope(uri);
    }
}
