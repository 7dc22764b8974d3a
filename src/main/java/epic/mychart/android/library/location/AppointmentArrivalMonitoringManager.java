/*
 * Rebuilds the monitored appointment from a CSN kept in preferences. With no CSN stored it returns
 * null, meaning no appointment is being monitored.
 */
package epic.mychart.android.library.location;

import android.content.Context;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The appointment whose arrival is watched for, kept across app starts.
 */
public final class AppointmentArrivalMonitoringManager {
    private static final String KEY_MONITORED_CSN = "Preference_MonitoredArrivalCsn";

    private AppointmentArrivalMonitoringManager() {
    }

    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        // Only the CSN is stored, so the result carries nothing else about the appointment.
        String csn = PreferenceUtils.getString(KEY_MONITORED_CSN, null);
        return csn != null ? new MonitoredForArrivalAppointment(csn) : null;
    }
}
