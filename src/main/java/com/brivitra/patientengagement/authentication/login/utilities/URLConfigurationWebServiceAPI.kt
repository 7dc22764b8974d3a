/*
 * Starts each load at once instead of returning a service: both methods build a WebService, wire
 * the caller's callbacks and call run. The JSON path asks the server's GetLoginInformation
 * endpoint for a website in the device's language. The XML path fetches the named file and parses
 * it with ConfigurationFileProcessor.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import java.util.Locale

/**
 * Loads an organization's login settings before log in: as JSON from its server, or as the XML
 * configuration file its phonebook entry names.
 */
internal object URLConfigurationWebServiceAPI {

    interface ILoadingListener {
        fun onSuccess(configFile: LoginConfigurationFile)

        fun onFailure()
    }

    @JvmStatic
    fun loadConfigFileFromIC(
        url: String?,
        websiteName: String?,
        onSuccess: (GetLoginInformationResponse?) -> Unit,
        onFailure: () -> Unit,
    ) {
        // The query is built with Uri so values are encoded: a null websiteName sends an empty
        // website=, and a default locale of German (Switzerland) sends lang=de-CH.
        val requestUrl = Uri.parse(url + "api/login/GetLoginInformation").buildUpon()
            .appendQueryParameter("website", websiteName ?: "")
            .appendQueryParameter("lang", Locale.getDefault().toLanguageTag())
            .build().toString()
        // Error details are dropped: onFailure takes no arguments, and onSuccess may receive null.
        WebService<GetLoginInformationResponse>(true)
            .setUrl(requestUrl)
            .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            .setResponseProcessor(MyChartJsonResponseProcessor(GetLoginInformationResponse::class.java, null))
            .setCompleteListener { onSuccess(it) }
            .setErrorListener { onFailure() }
            .run()
    }

    @JvmStatic
    fun loadConfigFile(url: String, listener: ILoadingListener) {
        WebService<LoginConfigurationFile>(true)
            .setUrl(url)
            .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            .setResponseProcessor(ConfigurationFileProcessor())
            .setCompleteListener { if (it != null) listener.onSuccess(it) else listener.onFailure() }
            .setErrorListener { listener.onFailure() }
            .run()
    }
}
