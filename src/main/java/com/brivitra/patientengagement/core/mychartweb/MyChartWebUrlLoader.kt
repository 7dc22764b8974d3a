/*
 * Chooses between a direct page URL and a login redirect for MyChartWebArgs. It hands the result
 * to a callback from the owner's lifecycle scope, so the work is cancelled together with the
 * owner.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Asks the server for the page of [args] while [owner] lives: a direct URL when the web session
 * already runs for the same user and patient, else a login redirect (with its SSO form data, if
 * any). [onLoaded] gets the URL and the POST body (null for a GET), or a null URL on failure.
 */
fun loadMyChartWebUrl(owner: LifecycleOwner, args: MyChartWebArgs, onLoaded: (String?, ByteArray?) -> Unit) {
    owner.lifecycleScope.launch {
        val user = args.userContext
        // Same session means the same user and either the same patient or, when the args carry no
        // patient, no patient in the current session.
        val inSession = user != null && user.isSameUser(WebSessionManager.currentUserContext)
            && (args.patientContext?.isSamePatient(WebSessionManager.currentPatientContext)
                ?: (WebSessionManager.currentPatientContext == null))
        if (inSession) {
            // A null response or a null URL falls through to the login token path instead of
            // failing.
            val url = WebSessionWebServiceAPI.getMyChartUrl(args)?.url
            if (url != null) {
                onLoaded(url, null)
                return@launch
            }
        }
        val token = WebSessionWebServiceAPI.getLoginToken(args)
        // SSO form data is sent as UTF-8 bytes for a POST. Without it the redirect URL is loaded
        // by GET.
        val postData = if (token?.hasSsoPostData() == true) token.uriEncodedSsoPostData.toByteArray(Charsets.UTF_8) else null
        onLoaded(token?.redirectUrl, postData)
    }
}
