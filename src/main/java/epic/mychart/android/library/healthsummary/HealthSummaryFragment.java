/*
 * Opens the health summary web page for the current user and active patient. Its arguments are
 * built in the no-argument constructor, so every instance carries them, including one the system
 * recreates.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import epic.mychart.android.library.general.WPUser;

/**
 * The active patient's health summary, the portal's health summary page.
 */
public class HealthSummaryFragment extends MyChartWebViewFragment {
    public HealthSummaryFragment() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBVIEW_ARGS, new MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "healthsummary", null));
        putArguments(bundle, null, null, ButtonStyle.NONE, false, false);
        setArguments(bundle);
    }
}
