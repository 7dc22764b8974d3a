package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/* ================ COMPONENT INTERFACE ================ */

public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {

    /**
     * Builds an intent for the questionnaire web page.
     * @param context Current context
     * @param questionnaireInstanceId Questionnaire instance ID
     * @param csn CSN
     * @param questionnaireUrlParam Questionnaire URL Param
     */
    Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String questionnaireInstanceId, String csn, String questionnaireUrlParam);
}
