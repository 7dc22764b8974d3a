package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.WebLinkOptions;

import java.util.Calendar;

/**
 * Dialog to show app version details and allow user to open a web page which displays privacy policy for app
 */
public class AboutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Creates a new instance of AboutDialogFragment.
     *
     * @return A new instance of AboutDialogFragment.
     */
    public static AboutDialogFragment newInstance() {
        // The bundle carries no values, and nothing in this fragment reads its arguments.
        Bundle args = new Bundle();
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The OK button routes here, and any click it receives only closes the dialog.
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // If the package lookup fails, the dialog is still built, just without the version and
        // year message.
        try {
            String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            // The year comes from the device clock when the dialog is created, not from the build.
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            builder.setMessage(getString(R.string.wp_menuabout_text, version, year));
        } catch (PackageManager.NameNotFoundException ex) {
            // Should only occur if package name cannot be found, so can be ignored
        }

        // set title (wp_menu_about)
        builder.setTitle(R.string.wp_menu_about);

        // set button for OK (wp_generic_ok)
        builder.setPositiveButton(R.string.wp_generic_ok, this);

        // if the app provides a privacy policy, add a button that opens it

        IApplicationComponentAPI appComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application,
                IApplicationComponentAPI.class);
        // The second button is added only when the application component is registered and returns
        // non-empty text. Otherwise the dialog shows only the OK button.
        if(appComponentApi != null && !StringUtils.isNullOrEmpty(appComponentApi.getPrivacyPolicyUrl())) {
            builder.setNegativeButton(R.string.wp_privacy_policy_button_title, (dialog, which) -> showPrivacyPolicy(appComponentApi, dialog, which));
        }

        return builder.create();
    }

    /** Show the app's privacy policy in a browser. */
    private void showPrivacyPolicy(IApplicationComponentAPI appComponentApi, DialogInterface dialog, int which) {
        // A button click can arrive after the fragment has detached, when there is no context to
        // open a link from.
        if(getContext() == null) {
            return;
        }

        String appServer = appComponentApi.getPrivacyPolicyUrl();
        String link = WebUtil.resolveUrl(getContext(), appServer);
        WebUtil.openUrl(getContext(), link, WebLinkOptions.getDefault());
    }
}
