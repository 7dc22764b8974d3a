/*
 * Both sync paths hand a read for their source to read. It runs the read on one shared background
 * thread, logs any failure, and posts one outcome to a handler: failure, nothing new, or the
 * readings with the unit map passed through. The Google Fit read resumes each row from the newest
 * reading time saved here. The Health Connect read resumes from change tokens kept by
 * LinkUnitMapper. All times live in one private preferences file, keyed linkId#lastsync and
 * linkId#rowId.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reads new readings from the health app (Health Connect or Google Fit) and keeps the sync times:
 * the last sync per link and the latest reading per row.
 */
public class SyncTimestamps {

    public interface SyncCallback {
        /**
         * @param readings row id to its new readings
         * @param unitMap row id to the unit the server takes
         */
        void onDataReady(Map readings, Map unitMap);

        void onSyncFailed(boolean noNewData);
    }

    /**
     * One thread serves every sync, so a second sync waits for the first and reads never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs() {
        return HealthLinksManager.getContext().getSharedPreferences("epic.mychart.android.library.healthlinks.SyncTimestamps", Context.MODE_PRIVATE);
    }

    public static long getLastSync(String linkedId) {
        // Returns 0 when the link has never synced.
        return prefs().getLong(linkedId + "#lastsync", 0);
    }

    static void setLastSync(String linkedId, long time) {
        prefs().edit().putLong(linkedId + "#lastsync", time).apply();
    }

    public static long getLatestTimestamp(String linkId, int rowId) {
        // Returns 0 when the row has no saved reading time; the Google Fit read then falls back to
        // the maxDays bound alone.
        return prefs().getLong(linkId + "#" + rowId, 0);
    }

    public static void setLatestTimestamp(String linkId, int rowId, long time) {
        prefs().edit().putLong(linkId + "#" + rowId, time).apply();
    }

    /**
     * Reads the rows' new readings from Health Connect on a background thread.
     *
     * @param handler where the callback runs; null for the main thread
     */
    public static void syncHealthConnect(Activity activity, String orgId, String linkedId, int maxDays, @Nullable int[] rows,
                                         HashMap<Integer, String> units, @Nullable Handler handler, SyncCallback callback) {
        // Only the application context is passed on, so the background read holds no reference to
        // the activity.
        readHealthConnect(activity.getApplicationContext(), orgId, linkedId, maxDays, rows, units, handler, callback);
    }

    static void readHealthConnect(Context context, String orgId, String linkedId, int maxDays, @Nullable int[] rows,
                                  HashMap<Integer, String> units, @Nullable Handler handler, SyncCallback callback) {
        read(context, orgId, units, handler, callback, () -> {
            // The load fills tokens with the change tokens to resume from. They are saved only
            // after it returns, so a load that throws leaves the old tokens in place.
            HashMap<Integer, String> tokens = new HashMap<>();
            Map<Integer, List<FlowsheetReading>> readings = HealthConnectSupport.loadLinkedReadings(context, orgId, linkedId, maxDays,
                    rows == null ? new int[0] : rows, units, HealthConnectSettings.getClient(context), tokens);
            LinkUnitMapper.saveChangeTokens(linkedId, tokens);
            return readings;
        });
    }

    /**
     * Reads the rows' new readings from Google Fit on a background thread.
     *
     * @param handler where the callback runs; null for the main thread
     */
    public static void syncGoogleFit(Activity activity, String orgId, String linkedId, String refreshToken, String clientId, String clientSecret,
                                     int maxDays, @Nullable int[] rows, HashMap<Integer, String> units, @Nullable Handler handler, SyncCallback callback) {
        readGoogleFit(activity.getApplicationContext(), orgId, linkedId, refreshToken, clientId, clientSecret, maxDays, rows, units, handler, callback);
    }

    static void readGoogleFit(Context context, String orgId, String linkedId, String refreshToken, String clientId, String clientSecret,
                              int maxDays, @Nullable int[] rows, HashMap<Integer, String> units, @Nullable Handler handler, SyncCallback callback) {
        read(context, orgId, units, handler, callback, () -> {
            Map<Integer, List<FlowsheetReading>> readings = new HashMap<>();
            // Example: with maxDays 7 and a row whose newest saved reading is 2 days old, the read
            // starts 2 days back; with no saved time (0) it starts 7 days back.
            long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays);
            // A null row list reads nothing, so the sync ends in onSyncFailed(true).
            for (int row : rows == null ? new int[0] : rows) {
                List<FlowsheetReading> found = HealthConnectSettings.getGoogleFitClient()
                        .readData(refreshToken, clientId, clientSecret, row, Math.max(start, getLatestTimestamp(linkedId, row)));
                if (!found.isEmpty()) {
                    readings.put(row, found);
                    // Only rows that returned readings move their saved time forward, to the
                    // newest reading's time. getAsLong cannot fail here because found is
                    // non-empty.
                    setLatestTimestamp(linkedId, row, found.stream().mapToLong(FlowsheetReading::getTimeMillis).max().getAsLong());
                }
            }
            return readings;
        });
    }

    private static void read(Context context, String orgId, HashMap<Integer, String> units, @Nullable Handler handler, SyncCallback callback,
                             Callable<Map<Integer, List<FlowsheetReading>>> reader) {
        // Every outcome is posted through this handler, so with a null handler the callback runs
        // on the main thread.
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Map<Integer, List<FlowsheetReading>> readings;
            try {
                readings = reader.call();
            } catch (Exception e) {
                ErrorLogger.logError(context, e, orgId);
                target.post(() -> callback.onSyncFailed(false));
                return;
            }
            // An empty map means nothing new and gives onSyncFailed(true); otherwise the units map
            // reaches onDataReady unchanged.
            if (readings.isEmpty()) {
                target.post(() -> callback.onSyncFailed(true));
            } else {
                target.post(() -> callback.onDataReady(readings, units));
            }
        });
    }
}
