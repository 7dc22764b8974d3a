/*
 * Contract for the education feature: three access checks (general, encounter scope and patient
 * scope), an argument bundle, and fragments for an encounter, a list, and a configurable web view.
 * getEducationFragment returns the web-view fragment type and takes a ButtonStyle, the same
 * setting ContinuingCareComponentAPI passes as FINISH_LATER.
 */
package com.brivitra.patientengagement.core.component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IEducationComponentAPI extends IComponentAPI {
    ComponentAccessResult checkEducationAccess(PatientContext patientContext);

    ComponentAccessResult checkEducationEncounterAccess(EncounterContext encounterContext);

    ComponentAccessResult checkEducationPatientAccess(PatientContext patientContext);

    Bundle getEducationBundle(PatientContext patientContext, String value);

    /**
     * The flag is a boxed Boolean, so null fits the signature.
     */
    Fragment getEducationEncounterFragment(EncounterContext encounterContext, String value, Boolean flag);

    MyChartWebViewFragment getEducationFragment(PatientContext patientContext, String firstValue, String secondValue, String thirdValue, String fourthValue, boolean flag, MyChartWebViewFragment.ButtonStyle buttonStyle, String fifthValue);

    Fragment getEducationListFragment(PatientContext patientContext, String value);
}
