/*
 * A process-wide singleton that keeps each patient's alerts by account id. Both methods are
 * synchronized on the instance, so clearing and reading don't overlap. refresh empties the whole
 * map, and reads always return copies.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.general.MyChartAlert;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;

/**
 * The alerts of each patient of the session, by account id.
 */
public final class AlertCache {
    private static final AlertCache sInstance = new AlertCache();
    private final Map<String, List<MyChartAlert>> mAlerts = new HashMap<>();

    public static AlertCache getInstance() {
        return sInstance;
    }

    /** Drops the alerts kept for an earlier session or user, so they are not shown for this one. */
    public synchronized void refresh(Context context, WPUser user) {
        mAlerts.clear();
    }

    public synchronized List<MyChartAlert> getCachedAlertsForPatient(WPPatient patient) {
        // An unknown account id gives a new empty list. The copy lets callers change the result
        // without touching the cache.
        List<MyChartAlert> alerts = mAlerts.get(patient.getAccountId());
        return alerts != null ? new ArrayList<>(alerts) : new ArrayList<>();
    }
}
