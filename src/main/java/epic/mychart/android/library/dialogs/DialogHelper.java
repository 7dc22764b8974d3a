package epic.mychart.android.library.dialogs;

import android.content.DialogInterface;

/**
 * Buttons of a confirm dialog, as {@link DialogUtil.ConfirmDialogListener}: onNegativeClick is the
 * confirming action, run from the button that shows the action label.
 */
public class DialogHelper {
    public interface ConfirmDialogListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }
}
