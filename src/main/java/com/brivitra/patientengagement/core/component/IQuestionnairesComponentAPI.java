/*
 * Declares the questionnaires component: visibility, access and status checks returning
 * ComponentAccessResult, fragment factories for patient and encounter scope, and builders that
 * turn raw ArrayLists into MyChartWebArgs.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/* ================ COMPONENT INTERFACE ================ */

public interface IQuestionnairesComponentAPI extends IComponentAPI {

    ComponentAccessResult getQuestionnaireVisibility(PatientContext patientContext);

    ComponentAccessResult getQuestionnairesAccess(PatientContext patientContext);

    Fragment createQuestionnairesFragment(PatientContext patientContext, Context context);

    Fragment createEncounterQuestionnaireFragment(EncounterContext encounterContext, Context context, String notificationTitle);

    ComponentAccessResult getEncounterQuestionnaireVisibility(EncounterContext encounterContext);

    /**
     * Checks status for one questionnaire URL, unlike the patient-wide visibility and access
     * checks.
     */
    ComponentAccessResult getQuestionnaireStatus(PatientContext patientContext, String questionnaireURL);

    Fragment createQuestionnaireFragment(PatientContext patientContext, Context context, String patientIdforRequest);

    /**
     * Both builders accept a raw ArrayList, so element types are not checked at compile time.
     */
    MyChartWebArgs buildQuestionnaireListArgs(PatientContext patientContext, ArrayList objects);

    MyChartWebArgs buildQuestionnaireWebArgs(PatientContext patientContext, ArrayList objects);
}
