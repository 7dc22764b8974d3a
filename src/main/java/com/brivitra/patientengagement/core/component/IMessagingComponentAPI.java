/*
 * Declares the messaging component contract: access checks for patient and encounter scope,
 * factories that return MyChartWebViewFragment instances for messaging screens, and builders that
 * pack message parameters into Bundle objects. The nested IMessageProvider describes a recipient.
 * It is the type taken by the provider-arguments builder and by the single-provider fragment, and
 * the recipients fragment takes a List of them. Every method of the outer interface takes a
 * PatientContext or EncounterContext as its first argument, so a caller needs one of them before
 * using any messaging entry point.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;

/**
 * Interface for the MessagingComponent.
 */

public interface IMessagingComponentAPI extends IComponentAPI {
     /**
      * Encounter-scoped counterpart of getMessagingAccess, returning the same
      * ComponentAccessResult type.
      */
     ComponentAccessResult getEncounterMessagingAccess(EncounterContext encounterContext);
     MyChartWebViewFragment createEncounterMessagingWebFragment(EncounterContext encounterContext, Context context, String additionalParams);

    /**
     * Interface for data relating to a provider inside the {@link IMessagingComponentAPI} component
     */
    interface IMessageProvider {
        String getId();

        String getName();

        String getPcpType();

        boolean isPcp();

        boolean isIdEncrypted();

        String getPhotoUrl();

        PEOrganizationInfo getPEOrganizationForMessage();

        Date getOutOfContactEndDate();
    }

    /**
     * Returns a MyChartWebViewFragment for the patient's messaging.
     * @return a MyChartWebViewFragment for the patient's messaging.
     */
    MyChartWebViewFragment createPatientMessagingWebFragment(PatientContext patientContext, Context context);

    ComponentAccessResult getMessagingAccess(PatientContext patientContext);

    /**
     * Builds the arguments for messaging the given provider.
     * @param patientContext the patient context
     * @param provider the message recipient
     */
    Bundle buildMessageProviderArguments(PatientContext patientContext, IMessageProvider provider);

    Bundle buildMessageArguments(PatientContext patientContext, String title, String isFromPage);

    /**
     * isComposeOnly and composeMessage follow url and emailUrl. All three are Strings, so the
     * compiler does not check their order.
     */
    Bundle buildMessageReplyArguments(PatientContext patientContext, String url, String emailUrl, boolean isComposeOnly, String composeMessage);

    Bundle buildMessageThreadArguments(PatientContext patientContext, String url);

    Bundle buildMessageComposeArguments(PatientContext patientContext, String url, String emailUrl);

    MyChartWebViewFragment createRecipientsWebFragment(PatientContext patientContext, Context context, List<IMessageProvider> providers);

    MyChartWebViewFragment createProviderWebFragment(PatientContext patientContext, Context context, IMessageProvider provider);

    MyChartWebViewFragment createMessageListWebFragment(PatientContext patientContext, Context context, boolean isE2EEDisabled);

    /**
     * The boolean is named only flag; its effect is left to the implementation.
     */
    MyChartWebViewFragment createMessagingWebFragment(PatientContext patientContext, Context context, boolean flag);

    MyChartWebViewFragment createMessageThreadWebFragment(PatientContext patientContext, Context context, String additionalQueryParams);
}
