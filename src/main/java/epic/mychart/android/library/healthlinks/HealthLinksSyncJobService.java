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
 * Connect readings for the enabled rows and sends them to the server named in the job.
 */
public class HealthLinksSyncJobService extends JobService {
    private static final String KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // A link made just now skips its first background sync (see HealthLinksFragment).
        if (HealthLinkUtils.getBoolean(KEY_PREFIX + "skipinitialsync", false)) {
            HealthLinkUtils.putBoolean(KEY_PREFIX + "skipinitialsync", false);
            return false;
        }
        if (extras.getInt(KEY_PREFIX + "externalsource") != FlowsheetReadingExternalSource.HEALTH_CONNECT.getValue()) {
            return false;
        }
        if (HealthLinksManager.getUrl() == null) {
            HealthLinksManager.initialize(this, null, extras.getString(KEY_PREFIX + "serverurl"));
        }
        String linkedId = extras.getString(KEY_PREFIX + "linkedid");
        HashMap<Integer, String> units = new HashMap<>();
        String[] unitParts = extras.getString(KEY_PREFIX + "unit", "").split(":");
        for (int i = 0; i + 1 < unitParts.length; i += 2) {
            units.put(Integer.parseInt(unitParts[i]), unitParts[i + 1]);
        }
        SyncTimestamps.readHealthConnect(getApplicationContext(), extras.getString(KEY_PREFIX + "orgid"), linkedId,
                extras.getInt(KEY_PREFIX + "maxsyncdays"), extras.getIntArray(KEY_PREFIX + "enabledrows"), units, null,
                new SyncTimestamps.SyncCallback() {
                    @Override
                    public void onDataReady(Map nameMap, Map unitMap) {
                        Executors.newSingleThreadExecutor().execute(() -> {
                            HealthDataSyncService.syncReadings(nameMap, unitMap, linkedId, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                            jobFinished(params, false);
                        });
                    }

                    @Override
                    public void onSyncFailed(boolean noNewData) {
                        jobFinished(params, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
