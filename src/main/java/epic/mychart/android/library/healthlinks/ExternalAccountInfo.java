/*
 * Parses one source's account JSON into fixed fields and caches it in a process-wide map keyed by
 * source. Each source has one entry, and the latest put replaces earlier ones. The sync status is
 * the only part with setters, so HealthConnectSettings.loadSyncInfo can adjust it on the cached
 * object.
 */
package epic.mychart.android.library.healthlinks;

import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's account info for one health data source: the rows it takes, their units, how
 * far back to sync, the sync status of this device's link and the other linked devices. Loaded
 * by {@link HealthLinksSync#loadLinkedData} and kept per source until {@link #reset()}.
 */
public class ExternalAccountInfo {

    /**
     * Whether the server has this device's link ready and enabled for syncing.
     */
    public static class SyncStatus {
        /**
         * Both flags start false and stay false when the JSON has no syncStatus object.
         */
        private boolean syncReady;
        private boolean enabled;

        public boolean isSyncReady() {
            return syncReady;
        }

        public void setSyncReady(boolean syncReady) {
            this.syncReady = syncReady;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * ConcurrentHashMap lets loading and reading run on different threads. It rejects null keys,
     * so every stored info needs a source.
     */
    private static final Map<FlowsheetReadingExternalSource, ExternalAccountInfo> accounts = new ConcurrentHashMap<>();

    private final FlowsheetReadingExternalSource source;
    private final int maxSyncDays;
    private final HashMap<Integer, String> units = new HashMap<>();
    private final SyncStatus syncStatus = new SyncStatus();
    private final int[] rowIds;
    private final List<LinkedDevice> linkedDevices = new ArrayList<>();

    ExternalAccountInfo(FlowsheetReadingExternalSource source, JSONObject json) {
        this.source = source;
        // Defaults to 30 days when the server sends no value.
        maxSyncDays = json.optInt("maxSyncDays", 30);
        JSONObject unitsJson = json.optJSONObject("units");
        if (unitsJson != null) {
            for (Iterator<String> keys = unitsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys must parse as integers; any other key throws NumberFormatException and the
                // whole parse fails.
                units.put(Integer.parseInt(key), unitsJson.optString(key));
            }
        }
        JSONArray rows = json.optJSONArray("rows");
        // With no rows array the result is an empty array, which makes isValid false.
        rowIds = new int[rows == null ? 0 : rows.length()];
        for (int i = 0; i < rowIds.length; i++) {
            // A non-numeric element reads as 0.
            rowIds[i] = rows.optInt(i);
        }
        JSONObject status = json.optJSONObject("syncStatus");
        if (status != null) {
            syncStatus.setSyncReady(status.optBoolean("ready"));
            syncStatus.setEnabled(status.optBoolean("enabled"));
        }
        JSONArray devices = json.optJSONArray("linkedDevices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            linkedDevices.add(new LinkedDevice(devices.optJSONObject(i)));
        }
    }

    /**
     * @return the loaded account info for the source, or null when it has not been loaded
     */
    public static ExternalAccountInfo forSource(FlowsheetReadingExternalSource source) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return source == null ? null : accounts.get(source);
    }

    /**
     * Package-private, so only code in this package can store an info; a second info for the same
     * source replaces the first.
     */
    static void put(ExternalAccountInfo info) {
        accounts.put(info.source, info);
    }

    /**
     * Forgets every loaded account, as when the person changes.
     */
    public static void reset() {
        accounts.clear();
    }

    public FlowsheetReadingExternalSource getSource() {
        return source;
    }

    public int getMaxSyncDays() {
        return maxSyncDays;
    }

    /**
     * This and the getters below return the live map, array and list, not copies. A caller's
     * changes show up for everyone reading the cached info.
     */
    public HashMap<Integer, String> getUnits() {
        return units;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public int[] getRowIds() {
        return rowIds;
    }

    public List<LinkedDevice> getLinkedDevices() {
        return linkedDevices;
    }

    /**
     * @return whether the account offers any row to sync
     */
    public boolean isValid() {
        return rowIds.length > 0;
    }

    /**
     * Connected means the same as valid: at least one row.
     */
    public boolean isConnected() {
        return isValid();
    }

    public boolean hasBloodPressure() {
        // Returns true as soon as one row counts as blood pressure by TrackMyHealthUtil.
        for (int rowId : rowIds) {
            if (TrackMyHealthUtil.isBloodPressureRow(rowId)) {
                return true;
            }
        }
        return false;
    }
}
