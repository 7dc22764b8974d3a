/*
 * Holds back the permission result until the permissions-denied alert closes. Dismissing it hands
 * the stored set to applyPermissionsResultState, so the fragment still applies that result and
 * shows the connected state. Clicks do nothing.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.DialogUtil;

import java.util.Set;

class PermissionsDismissListener implements DialogUtil.AlertDismissListener {
    final HealthLinksFragment fragment;
    final Set permissions;
    final Activity activity;

    PermissionsDismissListener(HealthLinksFragment fragment, Set permissions, Activity activity) {
        this.fragment = fragment;
        this.permissions = permissions;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.applyPermissionsResultState(permissions, activity);
    }
}
