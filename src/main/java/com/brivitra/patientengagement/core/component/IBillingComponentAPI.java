/*
 * Contract for the billing and patient-estimates features. Each has an access check, a way to
 * build its argument bundle, and web-view fragments that are either created for a PatientContext
 * or obtained from a Context alone. The accounts parameters are raw Lists, so this interface does
 * not fix their element type.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

public interface IBillingComponentAPI extends IComponentAPI {
    ComponentAccessResult checkBillingAccess(PatientContext patientContext);

    ComponentAccessResult checkPatientEstimatesAccess(PatientContext patientContext);

    Bundle getPatientEstimatesBundle(Context context, String title, PatientContext patientContext, List accounts);

    Bundle getBillingAccountsBundle(Context context, String title, List accounts);

    MyChartWebViewFragment getBillingAccountsFragment(Context context);

    MyChartWebViewFragment createBillingAccountsFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment createPatientEstimatesFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment getPatientEstimatesFragment(Context context);
}
