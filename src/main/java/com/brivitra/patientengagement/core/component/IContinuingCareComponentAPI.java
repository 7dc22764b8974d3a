/*
 * Contract for the continuing-care feature: access checks at patient and encounter scope, and a
 * factory for its fragment. ContinuingCareComponentAPI implements it with one shared access rule
 * and a web view.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IContinuingCareComponentAPI extends IComponentAPI {
    ComponentAccessResult checkEncounterAccess(EncounterContext encounterContext);

    ComponentAccessResult checkPatientAccess(PatientContext patientContext);

    Fragment getContinuingCareFragment(EncounterContext encounterContext, Context context, String title);
}
