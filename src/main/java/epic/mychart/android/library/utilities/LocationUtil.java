package epic.mychart.android.library.utilities;

import android.content.Context;

/**
 * The user's choice to let the clinic know when they arrive for an appointment.
 */
public final class LocationUtil {
    static final String KEY_ARRIVAL_ENABLED = "Preference_AppointmentArrivalEnabled";

    private LocationUtil() {
    }

    public static boolean isArrivalEnabled(Context context) {
        return HealthLinkUtils.getBoolean(KEY_ARRIVAL_ENABLED, false);
    }

    public static void setArrivalEnabled(Context context, boolean enabled) {
        HealthLinkUtils.setBoolean(KEY_ARRIVAL_ENABLED, enabled);
    }
}
