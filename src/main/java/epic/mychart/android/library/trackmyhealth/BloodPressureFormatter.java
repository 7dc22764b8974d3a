package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.dialogs.DialogUtil;

import java.util.Locale;

/**
 * Formats a blood pressure as one text value, systolic over diastolic in whole mmHg; also the
 * linked-source dialog and key as the Track My Health web view names them.
 */
public class BloodPressureFormatter {
    public static String format(Double systolic, Double diastolic) {
        return String.format(Locale.US, "%d/%d", Math.round(systolic), Math.round(diastolic));
    }

    public static String getSourceKey(FlowsheetReadingExternalSource source) {
        return TrackMyHealthUtil.getLinkedUserKey(source);
    }

    public static String getPreferenceKey(FlowsheetReadingExternalSource source) {
        return TrackMyHealthUtil.getLinkedUserKey(source);
    }

    /**
     * {@link TrackMyHealthUtil#showLinkedSourceDialog} for a {@link DialogHelper.ConfirmDialogListener}.
     */
    public static void showConfirmDialog(Context context, FlowsheetReadingExternalSource source, DialogHelper.ConfirmDialogListener listener) {
        TrackMyHealthUtil.showLinkedSourceDialog(context, source, new DialogUtil.ConfirmDialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
                listener.onPositiveClick(dialog, which);
            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
                listener.onNegativeClick(dialog, which);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(dialog);
            }
        });
    }
}
