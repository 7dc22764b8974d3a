/*
 * Base fragment offering subclasses a shared alert for failed server requests.
 */
package epic.mychart.android.library.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.dialogs.DialogUtil;

/**
 * Base of the library's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Tells the user that a server request failed.
     *
     * @param finishOnDismiss whether the screen closes when the alert goes away
     */
    protected void onWebServiceTaskFailed(CustomObject error, boolean finishOnDismiss) {
        Context context = getContext();
        // A detached fragment has no context, so no alert is shown and the screen is not closed.
        if (context == null) {
            return;
        }
        // Zero ids give no title and the default OK button; the message is the generic server
        // error.
        DialogUtil.showAlertWithListener(context, 0, R.string.wp_generic_servererror, 0, new DialogUtil.AlertDismissListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                // Reached after the empty onClick, since the button dismisses the dialog;
                // getActivity is rechecked because the fragment may have detached while the alert
                // was open.
                if (finishOnDismiss && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
}
