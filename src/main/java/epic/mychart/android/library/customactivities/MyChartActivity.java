/*
 * Base activity whose subclasses call showWebPage with their saved state to fill the screen with a
 * portal web fragment; the title and close button come from the activity, and the patient from the
 * intent when it names one.
 */
package epic.mychart.android.library.customactivities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.List;

import epic.mychart.android.library.general.WPUser;

/**
 * The app's screens: each shows one page of the patient portal for the logged-in user.
 */
public class MyChartActivity extends AppCompatActivity {
    public static final String EXTRA_PATIENT_CONTEXT = "patientContext";

    /**
     * Shows the portal page named activity (with parameters) for the patient the intent names, or
     * else for the active patient.
     */
    protected void showWebPage(Bundle savedInstanceState, String activity, List<Parameter> parameters) {
        // On re-creation the fragment manager restores the existing fragment, so adding another
        // would stack a second page.
        if (savedInstanceState != null) {
            return;
        }
        UserContext userContext = WPUser.getUserContext();
        PatientContext patientContext = getIntent().getParcelableExtra(EXTRA_PATIENT_CONTEXT);
        if (patientContext == null) {
            patientContext = WPUser.getActivePatientContext();
        }
        MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, activity, parameters);
        // commit runs asynchronously, so the fragment is not yet attached when this method
        // returns.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, MyChartWebViewFragment.newInstance(args, null, String.valueOf(getTitle()), MyChartWebViewFragment.ButtonStyle.CLOSE))
                .commit();
    }
}
