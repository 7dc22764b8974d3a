package epic.mychart.android.library.billing;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * Manages the web page of the billing accounts list.
 */
public class BillingAccountsFragmentManager extends MyChartWebViewFragmentManager {
}
