/*
 * Lets other components build intents into appointment screens, one for an appointment's details
 * and one for an on-demand video visit, both scoped by a PatientContext. IAppointmentProvider
 * declares no members.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IAppointmentComponentAPI extends IComponentAPI {
    Intent getAppointmentDetailsIntent(PatientContext patientContext, Context context, String firstValue, String secondValue);

    Intent getOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String value);

    public interface IAppointmentProvider {
    }
}
