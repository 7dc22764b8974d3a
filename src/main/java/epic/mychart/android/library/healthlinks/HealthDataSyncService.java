/*
 * Packs every reading, grouped by row, into one JSON upload and posts it on a pool thread. The
 * caller is blocked for up to 60 seconds while it waits for the server's answer. The answer's
 * "result" string becomes a FlowsheetReadingsSyncResult: timeouts and I/O failures map to TIMEOUT
 * and other failures to FAILURE. If the body cannot be built, the method returns INVALID_DATA and
 * sends no request. Only SUCCESS or PARTIAL_SUCCESS records the current time as the link's last
 * sync through SyncTimestamps.
 */
package epic.mychart.android.library.healthlinks;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends readings to the server.
 */
public class HealthDataSyncService {

    /**
     * A cached pool makes threads as they are needed, so an upload never queues behind another
     * caller's blocked upload.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Uploads the readings and waits for the server's answer. A sync that the server takes fully
     * or partly becomes the link's last sync.
     *
     * @param entries row id to its list of readings
     * @param unitMap row id to the unit the server takes, for readings without a unit of their own
     */
    public static FlowsheetReadingsSyncResult syncReadings(Map entries, Map unitMap, String linkedId, FlowsheetReadingExternalSource source) {
        JSONObject body = new JSONObject();
        try {
            JSONArray readings = new JSONArray();
            for (Object rowReadings : entries.values()) {
                // Each map value must be a List of FlowsheetReading, because each element is cast,
                // and a different element type throws ClassCastException out of this method.
                for (Object item : (List<?>) rowReadings) {
                    FlowsheetReading reading = (FlowsheetReading) item;
                    // The unit is the reading's own unit code when it has one; otherwise it is
                    // unitMap's entry for the reading's data type, so unitMap must be keyed the
                    // same way as getDataType returns.
                    readings.put(new JSONObject()
                            .put("row", reading.getDataType())
                            .put("time", reading.getTimeMillis())
                            .put("value", reading.getValue())
                            .put("valueType", reading.getValueType().name())
                            .put("unit", reading.getUnit() != null ? reading.getUnit().getCode() : unitMap.get(reading.getDataType()))
                            .put("origin", reading.getOrigin())
                            .put("location", reading.getLocation())
                            .put("aggregate", reading.isAggregate()));
                }
            }
            body.put("linkId", linkedId).put("source", source.getValue()).put("readings", readings);
        } catch (JSONException e) {
            return FlowsheetReadingsSyncResult.INVALID_DATA;
        }
        // The post runs on the pool thread so that the wait below can be bounded by a timeout.
        Future<JSONObject> response = executor.submit(() -> HealthLinksSync.post(HealthLinksManager.getUrl(), "healthlinks/readings", body));
        FlowsheetReadingsSyncResult result;
        try {
            // A reply without "result" reads as FAILURE; a string that matches no constant makes
            // valueOf throw IllegalArgumentException, which is also reported as FAILURE.
            result = FlowsheetReadingsSyncResult.valueOf(response.get(60, TimeUnit.SECONDS).optString("result", "FAILURE"));
        } catch (TimeoutException e) {
            result = FlowsheetReadingsSyncResult.TIMEOUT;
        } catch (ExecutionException e) {
            // An IOException from send (a 30-second connect or read limit, a non-200 status, no
            // network) counts as TIMEOUT; a JSONException from a bad reply counts as FAILURE.
            result = e.getCause() instanceof IOException ? FlowsheetReadingsSyncResult.TIMEOUT : FlowsheetReadingsSyncResult.FAILURE;
        } catch (InterruptedException | IllegalArgumentException e) {
            result = FlowsheetReadingsSyncResult.FAILURE;
        }
        if (result == FlowsheetReadingsSyncResult.SUCCESS || result == FlowsheetReadingsSyncResult.PARTIAL_SUCCESS) {
            SyncTimestamps.setLastSync(linkedId, System.currentTimeMillis());
        }
        return result;
    }
}
