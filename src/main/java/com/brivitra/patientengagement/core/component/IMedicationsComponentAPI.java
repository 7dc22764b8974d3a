/*
 * Declares the medications component contract: one access check keyed by PatientContext, then an
 * access check and a fragment factory keyed by EncounterContext, the fragment also taking a
 * subTitle String.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/* ================ COMPONENT INTERFACE ================ */

public interface IMedicationsComponentAPI extends IComponentAPI {
    ComponentAccessResult getMedicationsAccess(PatientContext patientContext);

    Fragment createEncounterMedicationsFragment(EncounterContext encounterContext, String subTitle);

    ComponentAccessResult getEncounterMedicationsAccess(EncounterContext encounterContext);
}
