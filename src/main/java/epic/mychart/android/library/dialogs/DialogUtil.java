/*
 * Static helpers over AlertDialog.Builder: every single-button alert funnels into the private
 * showAlert, which supplies the default OK label and wires a listener only when one is given,
 * while showConfirmDialog builds a two-button dialog.
 */
package epic.mychart.android.library.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Alert and confirm dialogs.
 */
public class DialogUtil {

    /**
     * Buttons of a confirm dialog. onNegative is the confirming action: it runs from the button
     * that shows the action label (the dialog's positive text); onPositive runs from the button
     * that leaves things as they are (the dialog's negative text).
     */
    public interface ConfirmDialogListener {
        void onPositive(DialogInterface dialog, int which);

        void onNegative(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Used by single-button alerts: onClick for the button, onDismiss whenever the dialog closes,
     * including after the click.
     */
    public interface AlertDismissListener {
        void onClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Shows a confirm dialog. The action button reads {@code positive} (default "Continue") and
     * calls the listener's onNegative; the other button reads {@code negative} (default "Cancel")
     * and calls onPositive.
     */
    public static void showConfirmDialog(Context context, @Nullable String title, String message, @Nullable String positive,
                                         @Nullable String negative, ConfirmDialogListener listener) {
        // AlertDialog dismisses itself after either button, so onDismiss follows every button
        // callback, and runs alone when the dialog is cancelled.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive != null ? positive : context.getString(R.string.wp_generic_continue), listener::onNegative)
                .setNegativeButton(negative != null ? negative : context.getString(R.string.wp_generic_cancel), listener::onPositive)
                .setOnDismissListener(listener::onDismiss)
                .show();
    }

    /**
     * Passes the activity as the context; a null button label falls back to OK.
     */
    public static void showTitledAlert(Activity activity, String title, String message, @Nullable String button, AlertDismissListener listener) {
        showAlert(activity, title, message, button, listener);
    }

    /**
     * @param titleRes  0 for no title
     * @param buttonRes 0 for the default "OK"
     */
    public static void showAlertWithListener(Context context, @StringRes int titleRes, @StringRes int messageRes, @StringRes int buttonRes,
                                             AlertDismissListener listener) {
        // A 0 resource id becomes null, so showAlert omits the title or uses OK; e.g. titleRes 0
        // and buttonRes 0 give just the message with an OK button.
        showAlert(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(messageRes),
                buttonRes == 0 ? null : context.getString(buttonRes), listener);
    }

    public static void showMessage(Context context, @StringRes int messageRes) {
        // No title, default OK button, no listener.
        showAlert(context, context.getString(messageRes));
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, null, message, null, null);
    }

    private static void showAlert(Context context, @Nullable String title, String message, @Nullable String button,
                                  @Nullable AlertDismissListener listener) {
        // With a null listener the button gets no click handler and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button != null ? button : context.getString(android.R.string.ok),
                        listener != null ? listener::onClick : null);
        // onDismiss runs after onClick, since pressing the button dismisses the dialog.
        if (listener != null) {
            builder.setOnDismissListener(listener::onDismiss);
        }
        builder.show();
    }
}
