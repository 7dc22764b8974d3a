/*
 * Runs one background sync for a scheduled job. It rebuilds the sync settings from the job's
 * extras, reads new readings through SyncTimestamps, and passes them to HealthDataSyncService. The
 * read's callback comes back on the main looper, so the send is moved to its own thread. Returning
 * true keeps the job open until either callback calls jobFinished, which never asks for a
 * reschedule.
 */
package epic.mychart.android.library.healthlinks;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.HealthLinkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The background sync scheduled by {@link HealthConnectSettings#scheduleJob}: reads new Health
 * Connect or Google Fit readings for the enabled rows and sends them to the server named in the job.
 */
public class HealthLinksSyncJobService extends JobService {
    private static final String KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // A link made just now skips its first background sync (see HealthLinksFragment).
        if (HealthLinkUtils.getBoolean(KEY_PREFIX + "skipinitialsync", false)) {
            // The flag is cleared before returning, so only one run is skipped; returning false
            // ends the job at once without jobFinished.
            HealthLinkUtils.putBoolean(KEY_PREFIX + "skipinitialsync", false);
            return false;
        }
        FlowsheetReadingExternalSource source = FlowsheetReadingExternalSource.fromValue(extras.getInt(KEY_PREFIX + "externalsource"));
        // When the manager has no URL yet, it is set up from this service and the server URL in
        // the extras before any read starts.
        if (HealthLinksManager.getUrl() == null) {
            HealthLinksManager.initialize(this, null, extras.getString(KEY_PREFIX + "serverurl"));
        }
        String linkedId = extras.getString(KEY_PREFIX + "linkedid");
        HashMap<Integer, String> units = new HashMap<>();
        // The unit extra alternates row id and unit, e.g. "3:kg:7:lb" gives {3=kg, 7=lb}. An odd
        // trailing part is dropped, and a missing extra splits to one empty part, which leaves the
        // map empty.
        String[] unitParts = extras.getString(KEY_PREFIX + "unit", "").split(":");
        for (int i = 0; i + 1 < unitParts.length; i += 2) {
            units.put(Integer.parseInt(unitParts[i]), unitParts[i + 1]);
        }
        SyncTimestamps.SyncCallback callback = new SyncTimestamps.SyncCallback() {
            @Override
            public void onDataReady(Map readings, Map unitMap) {
                // A null handler is passed below, so this callback runs on the main looper and the
                // send gets a new thread.
                Executors.newSingleThreadExecutor().execute(() -> {
                    HealthDataSyncService.syncReadings(readings, unitMap, linkedId, source);
                    jobFinished(params, false);
                });
            }

            @Override
            public void onSyncFailed(boolean noNewData) {
                jobFinished(params, false);
            }
        };
        String orgId = extras.getString(KEY_PREFIX + "orgid");
        int maxDays = extras.getInt(KEY_PREFIX + "maxsyncdays");
        int[] rows = extras.getIntArray(KEY_PREFIX + "enabledrows");
        // Any other source takes the Google Fit path, which also needs the stored refresh token
        // and client credentials.
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            SyncTimestamps.readHealthConnect(getApplicationContext(), orgId, linkedId, maxDays, rows, units, null, callback);
        } else {
            SyncTimestamps.readGoogleFit(getApplicationContext(), orgId, linkedId, extras.getString(KEY_PREFIX + "refreshtoken"),
                    extras.getString(KEY_PREFIX + "clientid"), extras.getString(KEY_PREFIX + "clientsecret"), maxDays, rows, units, null, callback);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
