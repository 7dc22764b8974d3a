/*
 * Builds an intent that opens the portal's appointments page for one visit: the visit's csn and,
 * when known, its organization id become page parameters, and the web fragment is handed to
 * ComponentActivity to display.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * An upcoming appointment's details, the portal's appointments page for one visit.
 */
public class FutureAppointmentFragment extends MyChartWebViewFragment {

    public static Intent makeIntent(Context context, String csn, boolean fromArrival, OrganizationInfo organization, String title, String extra) {
        List<Parameter> parameters = new ArrayList<>();
        // The csn parameter is always present; orgId only when both the organization and its id
        // are non-null, e.g. a null organization yields just csn.
        parameters.add(new Parameter("csn", csn));
        if (organization != null && organization.getOrgId() != null) {
            parameters.add(new Parameter("orgId", organization.getOrgId()));
        }
        FutureAppointmentFragment fragment = new FutureAppointmentFragment();
        Bundle bundle = new Bundle();
        // User and patient contexts are read now, so the page shows whoever was the active patient
        // when the intent was made.
        bundle.putParcelable(KEY_WEBVIEW_ARGS, new MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "appointments", parameters));
        putArguments(bundle, null, title, ButtonStyle.CLOSE, false, true);
        fragment.setArguments(bundle);
        return ComponentActivity.makeIntent(context, fragment);
    }
}
