/*
 * Declares the share component: a patient-scoped access check and a fragment factory that takes
 * the same PatientContext.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IShareEverywhereComponentAPI extends IComponentAPI {
    Fragment createShareFragment(PatientContext patientContext);

    ComponentAccessResult getShareAccess(PatientContext patientContext);
}
