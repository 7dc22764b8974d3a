/*
 * Handles the dialog shown when a Google Fit row is switched on without its scope. onPositive
 * unchecks the switch, since onRowSwitchClicked already checked it. onNegative starts
 * signInToSwitchAccount to request scopes again, and dismissal does nothing.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.dialogs.DialogUtil;

class MissingPermissionsListener implements DialogUtil.ConfirmDialogListener {
    final HealthLinksFragment fragment;
    final Activity activity;
    final SwitchCompat dataSwitch;

    MissingPermissionsListener(HealthLinksFragment fragment, Activity activity, SwitchCompat dataSwitch) {
        this.fragment = fragment;
        this.activity = activity;
        this.dataSwitch = dataSwitch;
    }

    @Override
    public void onPositive(DialogInterface dialog, int which) {
        dataSwitch.setChecked(false);
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
        fragment.signInToSwitchAccount(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
