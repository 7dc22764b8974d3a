/*
 * Dialog fragment that shows whatever builder setBuilder handed it; the builder is not saved with
 * the fragment's state, so setBuilder must come before show.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the alert built by the given builder as a dialog fragment.
 */
public class AlertDialogFragment extends DialogFragment {
    private AlertDialog.Builder builder;

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // After re-creation, e.g. rotation, the field is null, so the fragment removes itself and
        // returns a plain dialog to meet the non-null contract.
        if (builder == null) {
            // Recreated without its builder: nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return builder.create();
    }
}
