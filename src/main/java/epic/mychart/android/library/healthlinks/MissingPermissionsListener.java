package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.dialogs.DialogUtil;

/**
 * Buttons of the missing Google Fit permission dialog. Positive unchecks the switch that was just
 * turned on. Negative calls signInToSwitchAccount to get the scope.
 */
class MissingPermissionsListener implements DialogUtil.ConfirmDialogListener {
    final HealthLinksFragment fragment;
    final Activity activity;
    final SwitchCompat compat;

    MissingPermissionsListener(HealthLinksFragment fragment, Activity activity, SwitchCompat compat) {
        this.fragment = fragment;
        this.activity = activity;
        this.compat = compat;
    }

    @Override
    public void onPositive(DialogInterface di, int i) {
        compat.setChecked(false);
    }

    @Override
    public void onNegative(DialogInterface di, int i) {
        fragment.signInToSwitchAccount(activity);
    }

    @Override
    public void onDismiss(DialogInterface di) {
    }
}
