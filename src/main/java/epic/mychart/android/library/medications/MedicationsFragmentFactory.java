/*
 * Builds the medications web page fragment for the current user and active patient, with
 * MedicationsWebViewFragmentManager attached and no button style.
 */
package epic.mychart.android.library.medications;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import epic.mychart.android.library.general.WPUser;

/**
 * The medications list for servers without the web medications feature.
 */
public final class MedicationsFragmentFactory {
    /**
     * The private constructor keeps this a static factory only.
     */
    private MedicationsFragmentFactory() {
    }

    public static Fragment newInstance() {
        MyChartWebArgs args = new MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "medications", null);
        return MyChartWebViewFragment.newInstance(args, new MedicationsWebViewFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
