/*
 * Declares the upcoming orders component: an access check and a factory for a
 * MyChartWebViewFragment that also takes a preprocessingParam String.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IUpcomingOrdersComponentAPI extends IComponentAPI {
    ComponentAccessResult getUpcomingOrdersAccess(PatientContext patientContext);

    MyChartWebViewFragment createUpcomingOrdersWebFragment(PatientContext patientContext, Context context, String preprocessingParam);
}
