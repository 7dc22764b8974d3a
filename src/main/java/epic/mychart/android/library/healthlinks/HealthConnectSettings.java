/*
 * Stores this device's link to a health data source in private shared preferences, under keys that
 * all begin with KEY_PREFIX. It also keeps one periodic JobScheduler job for the sync service.
 * scheduleJob writes the job bundle into preferences and (re)schedules the job, the getters read
 * those values back, and clearLink and clear undo both. A link belongs to the account whose org id
 * plus person account id matches the stored orgid plus wprid. Health Connect permission results
 * arrive through permissionCallback, which needs requestPermissions to have run first on the same
 * instance.
 */
package epic.mychart.android.library.healthlinks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.permission.HealthPermission;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthUtil;
import epic.mychart.android.library.utilities.HealthLinkUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The link of this device to a health data source, as stored on the device, and the background
 * sync job that goes with it. The stored values use the job bundle's keys.
 */
public class HealthConnectSettings {
    /**
     * Every stored key is this prefix plus a short name. Bundle keys given to scheduleJob must
     * already carry the prefix to be read back.
     */
    private static final String KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";
    /**
     * The one id used to schedule, find and cancel the sync job, so a new schedule replaces the
     * old job.
     */
    private static final int JOB_ID = 1979;

    /**
     * A process-wide override set through setClient; when none is set, getClient asks the device
     * for its client on each call.
     */
    private static HealthConnectClient client;
    /**
     * Created on first use when none was set, then reused.
     */
    private static GoogleFitClient googleFitClient;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The account whose rows storeGrantedRows checks. requestPermissions sets it, and the callback
     * stores nothing while it is null.
     */
    private ExternalAccountInfo permissionInfo;

    /**
     * Granted Health Connect permissions: the rows they cover become the stored enabled rows.
     */
    public final ActivityResultCallback<Set<String>> permissionCallback = this::storeGrantedRows;

    public HealthConnectSettings(Context context) {
        // The application context is kept so an instance does not hold on to an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("epic.mychart.android.library.healthlinks.HealthConnectSettings", Context.MODE_PRIVATE);
    }

    /**
     * Hands in the Health Connect client to use instead of the device's: the stand-in
     * {@link StandInHealthConnectClient} where the device service cannot run (as under Robolectric).
     */
    public static void setClient(HealthConnectClient client) {
        HealthConnectSettings.client = client;
    }

    public static HealthConnectClient getClient(Context context) {
        return client != null ? client : HealthConnectClient.getOrCreate(context);
    }

    public static void setGoogleFitClient(GoogleFitClient client) {
        googleFitClient = client;
    }

    public static GoogleFitClient getGoogleFitClient() {
        if (googleFitClient == null) {
            googleFitClient = new StandInGoogleFitClient();
        }
        return googleFitClient;
    }

    private String get(String key) {
        // A missing value reads as the empty string, never null.
        return prefs.getString(KEY_PREFIX + key, "");
    }

    private static String currentAccount() {
        MyChartPerson person = WPUser.getActivePerson();
        // For example, org "A1" and account "77" give "A177"; with no active person only the org
        // id is used.
        return CustomStrings.getOrgId() + (person != null ? person.accountId : "");
    }

    /**
     * @return whether any account has linked a source on this device
     */
    public boolean hasStoredAccount() {
        // The linked id alone decides whether a link is stored, whatever account it belongs to.
        return !get("linkedid").isEmpty();
    }

    /**
     * @return whether the current account has linked a source on this device
     */
    public boolean isLinked() {
        // Compares the same concatenation that currentAccount builds, taken from the stored org
        // and wprid values.
        return hasStoredAccount() && currentAccount().equals(get("orgid") + get("wprid"));
    }

    public boolean hasSourcePreference() {
        return hasStoredAccount();
    }

    /**
     * Both this and getSyncSource return the stored source with no further check.
     */
    @Nullable
    public FlowsheetReadingExternalSource getPreferredSource() {
        return getSource();
    }

    @Nullable
    public FlowsheetReadingExternalSource getSyncSource() {
        return getSource();
    }

    public boolean isSourceLinked(FlowsheetReadingExternalSource source) {
        // Requires the link to belong to the current account, not just any stored link.
        return isLinked() && getSource() == source;
    }

    public boolean isLinkedToOrg(String orgId) {
        // Matches on the org id only, whichever person linked.
        return hasStoredAccount() && get("orgid").equals(orgId);
    }

    /**
     * @return the linked source, or null when nothing is linked
     */
    @Nullable
    public FlowsheetReadingExternalSource getSource() {
        // Reads 0 when nothing is stored.
        return FlowsheetReadingExternalSource.fromValue(prefs.getInt(KEY_PREFIX + "externalsource", 0));
    }

    public String getLinkedId() {
        return get("linkedid");
    }

    public String getRefreshToken() {
        return get("refreshtoken");
    }

    public boolean isWifiOnly() {
        // Stored as an int, and only 1 means on.
        return prefs.getInt(KEY_PREFIX + "wifionly", 0) == 1;
    }

    @Nullable
    public int[] getStoredEnabledRowIds() {
        return getRows("enabledrows");
    }

    @Nullable
    public int[] getStoredDisabledRowIds() {
        return getRows("disabledrows");
    }

    @Nullable
    private int[] getRows(String key) {
        String rows = get(key);
        // Rows are stored comma-separated: "3,7" gives {3, 7}. An empty or missing value gives
        // null rather than an empty array, and a non-numeric piece throws NumberFormatException.
        return rows.isEmpty() ? null : Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * @return whether the source's readings on this device go to another account
     */
    public boolean isTrackMyHealthLinked(FlowsheetReadingExternalSource source) {
        // The linked user is read from a store keyed by source. A missing or empty value gives
        // false, and so does the current account's own value.
        String linkedUser = HealthLinkUtils.getString(TrackMyHealthUtil.getLinkedUserKey(source));
        return linkedUser != null && !linkedUser.isEmpty() && !linkedUser.equals(currentAccount());
    }

    public boolean isJobScheduled(FlowsheetReadingExternalSource source) {
        // Gives the same answer as isTrackMyHealthLinked for the source; isSyncEnabled is the
        // method that checks the pending job itself.
        return isTrackMyHealthLinked(source);
    }

    /**
     * @return whether the background sync job is scheduled
     */
    public boolean isSyncEnabled() {
        // A non-null pending job under JOB_ID means the sync is scheduled.
        return context.getSystemService(JobScheduler.class).getPendingJob(JOB_ID) != null;
    }

    /**
     * Stores the link from the job bundle and schedules the background sync with it.
     */
    public void scheduleJob(PersistableBundle bundle) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof int[]) {
                // An int array is stored as text: Arrays.toString gives "[3, 7]", and stripping
                // the brackets and spaces leaves "3,7", the form getRows reads.
                editor.putString(key, Arrays.toString((int[]) value).replaceAll("[\\[\\] ]", ""));
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        // Row lists the bundle leaves out are removed, so lists from an earlier link do not
        // survive a new one.
        for (String rows : new String[]{"enabledrows", "disabledrows"}) {
            if (!bundle.containsKey(KEY_PREFIX + rows)) {
                editor.remove(KEY_PREFIX + rows);
            }
        }
        // apply updates the in-memory preferences at once, so isWifiOnly below already sees the
        // new wifionly value.
        editor.apply();
        // The job runs every six hours with the bundle as its extras; wifi only asks for an
        // unmetered network.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, HealthLinksSyncJobService.class))
                .setExtras(bundle)
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .setRequiredNetworkType(isWifiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .build();
        // Scheduling under the same id replaces any existing job.
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * Reschedules the job of the current link with the account's sync days.
     */
    public void scheduleSync(ExternalAccountInfo info) {
        JobInfo pending = context.getSystemService(JobScheduler.class).getPendingJob(JOB_ID);
        // Nothing happens unless the current account is linked and a job is already pending.
        if (!isLinked() || pending == null) {
            return;
        }
        // Copies the pending job's extras so only the sync days change; scheduleJob then stores
        // them and replaces the job.
        PersistableBundle bundle = new PersistableBundle(pending.getExtras());
        bundle.putInt(KEY_PREFIX + "maxsyncdays", info.getMaxSyncDays());
        scheduleJob(bundle);
    }

    /**
     * Keeps the stored link's sync status in the account info in step with this device: without a
     * link here, it is not ready. With a launcher, also requests missing Health Connect permissions.
     */
    public void loadSyncInfo(ExternalAccountInfo info, Fragment fragment, @Nullable ActivityResultLauncher<Set<String>> launcher) {
        // Only ever clears readiness; with a link on this device, the server's value stays as
        // loaded.
        if (!isLinked()) {
            info.getSyncStatus().setSyncReady(false);
        }
        if (launcher != null) {
            requestPermissions(info, fragment, launcher);
        }
    }

    /**
     * Stores the account's sync days for the background job.
     */
    public void saveInfo(ExternalAccountInfo info) {
        // Writes only the preference; a pending job keeps the extras it was scheduled with.
        prefs.edit().putInt(KEY_PREFIX + "maxsyncdays", info.getMaxSyncDays()).apply();
    }

    /**
     * For a linked Health Connect account, asks for the read permissions of its rows that are
     * not granted yet.
     */
    public void requestPermissions(ExternalAccountInfo info, Fragment fragment, ActivityResultLauncher<Set<String>> launcher) {
        // Requests only for a Health Connect account linked by the current user, on a device where
        // the Health Connect SDK is available; otherwise nothing is asked.
        if (info.getSource() != FlowsheetReadingExternalSource.HEALTH_CONNECT || !isSourceLinked(FlowsheetReadingExternalSource.HEALTH_CONNECT)
                || HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return;
        }
        // Kept for permissionCallback, which reads this account's rows when the result comes back.
        permissionInfo = info;
        // Row ids are boxed into a set, so duplicates collapse.
        Set<Number> rows = new HashSet<>();
        for (int rowId : info.getRowIds()) {
            rows.add(rowId);
        }
        HealthConnectSupport.launchPermissionRequest(rows, getClient(context), fragment, launcher, permissionCallback);
    }

    private void storeGrantedRows(Set<String> granted) {
        if (permissionInfo == null || !isLinked()) {
            return;
        }
        StringBuilder rows = new StringBuilder();
        for (int rowId : permissionInfo.getRowIds()) {
            // A row is kept only if it has a Health Connect record type and that type's read
            // permission is in the granted set. For example, rows 5 and 9 with only 9's permission
            // granted store "9".
            if (HealthDataTypes.getRecordType(rowId) != null
                    && granted.contains(HealthPermission.Companion.getReadPermission(HealthDataTypes.getRecordType(rowId)))) {
                rows.append(rows.length() > 0 ? "," : "").append(rowId);
            }
        }
        // Overwrites any earlier list. With nothing granted the empty string is stored, which
        // getStoredEnabledRowIds reads back as null.
        prefs.edit().putString(KEY_PREFIX + "enabledrows", rows.toString()).apply();
    }

    /**
     * Forgets the link and stops the background sync.
     */
    public void clearLink() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the link itself but keeps settings such as wifionly and maxsyncdays for a later
        // link.
        for (String key : new String[]{"linkedid", "refreshtoken", "orgid", "wprid", "externalsource", "enabledrows", "disabledrows"}) {
            editor.remove(KEY_PREFIX + key);
        }
        editor.apply();
        // Cancels the job too, so no sync runs with the removed link.
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /**
     * Has the same effect as clearLink.
     */
    public void stopSyncing() {
        clearLink();
    }

    /**
     * Forgets everything stored, link and settings.
     */
    public void clear() {
        // Unlike clearLink, this also drops wifionly, maxsyncdays and every other stored value.
        prefs.edit().clear().apply();
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }
}
