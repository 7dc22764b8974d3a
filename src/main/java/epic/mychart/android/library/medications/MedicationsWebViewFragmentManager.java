package epic.mychart.android.library.medications;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * Manages the web page of the medications list.
 */
public class MedicationsWebViewFragmentManager extends MyChartWebViewFragmentManager {
}
