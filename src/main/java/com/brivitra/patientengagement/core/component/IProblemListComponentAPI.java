package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Access is split between patient scope and encounter scope, and both fragment factories take an
 * EncounterContext.
 */
public interface IProblemListComponentAPI extends IComponentAPI{
    /**
     * Gets the access setting for the Problem List tile.
     * @return An {@link ComponentAccessResult} object that represents the access settings for the feature.
     */
    ComponentAccessResult getProblemListAccess(PatientContext patientContext);
    /**
     * Gets the access setting for the Encounter Problem List tile.
     * @return An {@link ComponentAccessResult} object that represents the access settings for the feature.
     */
    ComponentAccessResult getEncounterProblemListAccess(EncounterContext encounterContext);
    /**
     * Creates a problem list fragment that can be displayed by the Encounter.
     * @return The encounter problem list fragment.
     */
    Fragment createEncounterProblemFragment(EncounterContext encounterContext, String encounterId);

    /**
     * The detail fragment is keyed by problemID within an encounter context.
     */
    Fragment createProblemDetailFragment(EncounterContext encounterContext, String problemID);
}
