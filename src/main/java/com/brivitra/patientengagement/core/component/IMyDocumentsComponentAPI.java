/*
 * Declares the documents component: an access check, a patient fragment factory, and an encounter
 * variant that also takes an encounter ID and a showAccessibilityScanner switch.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IMyDocumentsComponentAPI extends IComponentAPI {

    /* ================ COMPONENT INTERFACE ================ */

    ComponentAccessResult getDocumentsAccess(PatientContext patientContext);

    Fragment createDocumentsFragment(PatientContext patientContext, Context context);

    /**
     * encounterId is passed as a String separately from encounterContext.
     */
    Fragment createEncounterDocumentsFragment(EncounterContext encounterContext, Context context, String encounterId, boolean showAccessibilityScanner);
}
