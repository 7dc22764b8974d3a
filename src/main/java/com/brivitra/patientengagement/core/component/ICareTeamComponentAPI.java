/*
 * Contract for the care-team feature at patient scope and encounter scope, each with its own
 * access check. getCareTeamFragmentForPatient takes a PatientContext, while the other two fragment
 * factories take an EncounterContext.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface ICareTeamComponentAPI extends IComponentAPI {
    ComponentAccessResult checkCareTeamAccess(PatientContext patientContext);

    ComponentAccessResult checkCareTeamEncounterAccess(EncounterContext encounterContext);

    Fragment getCareTeamEncounterFragment(EncounterContext encounterContext, String value);

    Fragment getCareTeamFragment(EncounterContext encounterContext, String firstValue, String secondValue);

    Fragment getCareTeamFragmentForPatient(PatientContext patientContext, String value);
}
