package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Component for displaying test results.
 */
public interface ITestResultsComponentAPI extends IComponentAPI {
    /**
     * Gets the appropriate access for the given patient
     * @param patientContext a {@link PatientContext}
     * @return An {@link ComponentAccessResult} object that represents the right access to test results.
     */
    ComponentAccessResult getTestResultsAccess(PatientContext patientContext);

    /**
     * Gets the availability for the given patient
     * @param patientContext a {@link PatientContext}
     * @return An {@link ComponentAccessResult} object that represents the test result availabilities.
     */
    ComponentAccessResult getTestResultsAvailability(PatientContext patientContext);

    /**
     *
     * @param patientContext a {@link PatientContext}
     * @param encounterID The encounter ID of the encounter to display results for.
     * @return A fragment that shows the test results.
     */
    Fragment createTestResultsFragment(PatientContext patientContext, String encounterID, String filterString);

    /**
     * Keyed by a recommendation id string, where createTestResultsFragment takes an encounter id
     * and a filter.
     */
    Fragment createTestResultsListFragment(PatientContext patientContext, String recommendationID);

    /**
     * The encounter is given as an id string rather than an EncounterContext.
     */
    boolean hasTestResults(PatientContext patientContext, String encounterIdReceivedKey);

    String getTestResultsTitle();

    String getTestResultsDescription();

    String getTestResultsSubtitle();

    Fragment createEncounterTestResultsFragment(EncounterContext encounterContext, String title);

    /**
     * The detail fragment is keyed by resultId within an encounter context.
     */
    Fragment createEncounterTestResultsDetailFragment(EncounterContext encounterContext, String resultId);

    /**
     * isEncounterContext is a String, not a boolean. testResultsModel is a raw List whose elements
     * are unchecked.
     */
    Bundle buildTestResultsArguments(PatientContext patientContext, Context context, String isEncounterContext, List testResultsModel);
}
