package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Returns an Intent rather than a fragment, so the caller starts the native message page itself.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {
    /**
     * Builds the intent for opening the native message page
     * @param patientContext - the patient context
     * @param recipient - message recipient argument
     * @return the Intent for opening the native message page
     */

    Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider recipient);
}
