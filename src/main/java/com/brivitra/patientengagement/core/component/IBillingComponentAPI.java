package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Billing and payments have separate access checks. The fragments are MyChart web views.
 */
public interface IBillingComponentAPI extends IComponentAPI {
    ComponentAccessResult checkBillingAccess(PatientContext patientContext);

    ComponentAccessResult checkPaymentAccess(PatientContext patientContext);

    /**
     * The bundle can be built for a patient plus accounts, or for accounts alone.
     */
    Bundle getBillingBundle(Context context, String value, PatientContext patientContext, List accounts);

    Bundle getBillingBundleForAccounts(Context context, String value, List accounts);

    /**
     * These take no patient context. Use the ForPatient variant to target one patient.
     */
    MyChartWebViewFragment getBillingFragment(Context context);

    MyChartWebViewFragment getBillingFragmentForPatient(Context context, PatientContext patientContext);

    MyChartWebViewFragment getBillingHistoryFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment getPaymentsFragment(Context context);
}
