/*
 * Passes the answer to the "disconnect other device" confirm dialog back to the fragment. It holds
 * the fragment, activity, device and that device's cell until the user answers. Only onNegative
 * acts, by calling disconnectDevice with those values; the other callbacks do nothing.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import epic.mychart.android.library.dialogs.DialogUtil;

class DisconnectDeviceListener implements DialogUtil.ConfirmDialogListener {
    final HealthLinksFragment fragment;
    final Activity activity;
    final LinkedDevice device;
    final LinearLayout layout;

    DisconnectDeviceListener(HealthLinksFragment fragment, Activity activity, LinkedDevice device, LinearLayout layout) {
        this.fragment = fragment;
        this.activity = activity;
        this.device = device;
        this.layout = layout;
    }

    @Override
    public void onPositive(DialogInterface dialog, int which) {
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
        fragment.disconnectDevice(activity, device, layout);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
