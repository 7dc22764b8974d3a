package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Component for displaying test results.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI {
    /**
     * Gets the appropriate access for the given patient
     * @param patientContext a {@link PatientContext}
     * @param organization The {@link IOrganizationInfo} for the organization that is providing this request.
     * @return An {@link ComponentAccessResult} object that represents the right access to test results.
     */
    ComponentAccessResult checkTestResultAccess(PatientContext patientContext, IOrganizationInfo organization);

    /**
     * Five of the nine arguments are Strings, so a swapped pair still compiles.
     * encounterContextReceived is passed apart from encounterContext itself.
     */
    Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String testResultDateString, String testResultID, IOrganizationInfo testResultSource, String notificationTitle, String additionalParams, boolean encounterContextReceived);
}
