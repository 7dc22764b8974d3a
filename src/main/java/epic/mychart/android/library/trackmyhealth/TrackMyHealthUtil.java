/*
 * Stateless static helpers that decide which flowsheet rows the app handles and how a linked
 * external source is stored and shown to the user. Rows are judged either by fixed ids or by
 * whether HealthDataTypes gives them a record type. The source picks both the preference key and
 * the name shown in the dialog.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.healthlinks.HealthConnectSupport;
import epic.mychart.android.library.healthlinks.HealthDataTypes;

import java.util.Arrays;

/**
 * Track My Health helpers shared by the health links screen and the Track My Health web view.
 */
public class TrackMyHealthUtil {

    /**
     * @return whether the row is one of the blood pressure rows (systolic, diastolic, or both as text)
     */
    public static boolean isBloodPressureRow(int rowId) {
        // Only these exact ids match. Any other row returns false, including one that
        // HealthDataTypes supports.
        return rowId == 32007 || rowId == 32008 || rowId == 32105;
    }

    /**
     * The preference key under which the org and account that linked the source on this device are kept.
     */
    public static String getLinkedUserKey(FlowsheetReadingExternalSource source) {
        // Every source other than HEALTH_CONNECT, including null, gets the Google Fit key.
        return source == FlowsheetReadingExternalSource.HEALTH_CONNECT
                ? "epic.mychart.android.library.trackmyhealth#KEY_HEALTH_CONNECT_LINKED_USER"
                : "epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER";
    }

    /**
     * @return the rows this app can read from a source
     */
    public static int[] filterSupportedRows(int[] rowIds) {
        // Keeps the input order and drops ids with no record type. An empty array gives an empty
        // array.
        return Arrays.stream(rowIds).filter(rowId -> HealthDataTypes.getRecordType(rowId) != null).toArray();
    }

    /**
     * Tells the user that the source sends its readings to another account from this device. The
     * listener's onNegative links this account instead; onPositive stops the other account's link.
     */
    public static void showLinkedSourceDialog(Context activity, FlowsheetReadingExternalSource source, DialogUtil.ConfirmDialogListener listener) {
        String sourceName = HealthConnectSupport.getSourceName(activity, source);
        // The source's display name fills both the title and the message.
        DialogUtil.showConfirmDialog(activity, activity.getString(R.string.wp_health_links_linked_source_title, sourceName),
                activity.getString(R.string.wp_health_links_linked_source_message, sourceName),
                activity.getString(R.string.wp_health_links_linked_source_link_button),
                activity.getString(R.string.wp_health_links_linked_source_stop_button), listener);
    }
}
