/*
 * Posts MyChartWebArgs as JSON to the organization's web session endpoints and parses the answer
 * into a typed response. getLoginToken and getMyChartUrl both go through post, which picks the
 * base URL from the patient or the user, builds the request body and runs the call on the IO
 * dispatcher. A missing base URL or a failed call gives null rather than an exception, so callers
 * such as loadMyChartWebUrl only need null checks.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * The server calls that give the URL of a MyChart web page for [MyChartWebArgs]:
 * POST <org>/api/websession/GetLoginToken answers {"RedirectUrl", "SsoPostData"} (a one-time
 * login redirect, optionally with form data to post), POST <org>/api/websession/GetMyChartUrl
 * answers {"Url"} (a direct URL within the current web session). The request body is
 * {"Activity", "PatientId", "EncounterId", "Parameters": {name: value}}.
 */
object WebSessionWebServiceAPI {

    class LoginTokenResponse(
        @SerializedName("RedirectUrl") val redirectUrl: String?,
        @SerializedName("SsoPostData") val ssoPostData: Map<String, String>?
    ) {
        /**
         * A null map and an empty map both count as no form data.
         */
        fun hasSsoPostData(): Boolean = !ssoPostData.isNullOrEmpty()

        /** The SSO form data as a URL-encoded POST body. */
        val uriEncodedSsoPostData: String
            get() = ssoPostData.orEmpty().entries.joinToString("&") {
                // Each key and value is form-encoded in UTF-8, and the pairs are joined with an
                // ampersand. For example, key "a b" with value "x&y" becomes a+b=x%26y. The map's
                // iteration order sets the order of the pairs.
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
    }

    class MyChartUrlResponse(@SerializedName("Url") val url: String?)

    private class WebSessionRequest(
        @SerializedName("Activity") val activity: String?,
        @SerializedName("PatientId") val patientId: String?,
        @SerializedName("EncounterId") val encounterId: String?,
        @SerializedName("Parameters") val parameters: Map<String, String?>
    )

    suspend fun getLoginToken(args: MyChartWebArgs): LoginTokenResponse? =
        post(args, "api/websession/GetLoginToken", LoginTokenResponse::class.java)

    suspend fun getMyChartUrl(args: MyChartWebArgs): MyChartUrlResponse? =
        post(args, "api/websession/GetMyChartUrl", MyChartUrlResponse::class.java)

    private suspend fun <T> post(args: MyChartWebArgs, path: String, responseClass: Class<T>): T? {
        // A patient without a server URL of its own is reached through the user's server.
        val baseUrl = args.patientContext?.patient?.getWebServiceUrl(UrlType.Interconnect)?.takeIf { it.isNotEmpty() }
            ?: args.userContext?.user?.getWebServiceUrl(UrlType.Interconnect)
        /**
         * With neither a patient URL nor a user URL, no request is sent and the result is null.
         */
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            return null
        }
        /**
         * Parameter names become map keys, so a repeated name keeps only its last value; null
         * values stay in the map.
         */
        val request = WebSessionRequest(
            args.activity,
            args.patientContext?.patient?.identifier,
            args.encounterContext?.encounter?.identifier,
            args.parameters.associate { it.name to it.value }
        )
        /**
         * Trailing slashes are trimmed from the base before the path is joined, so bases ending in
         * "org/" and in "org" both give "org/api/websession/GetLoginToken".
         */
        val service = WebService<T>(false)
            .setUrl(baseUrl!!.trimEnd('/') + "/" + path)
            .setUserAgent(UserAgentProvider.getInstance().userAgent)
            .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Json))
            .setRequestBody(request)
            .setResponseProcessor(MyChartJsonResponseProcessor(responseClass, args.userContext))
        /**
         * The blocking execute runs on the IO dispatcher, so callers may suspend from the main
         * thread.
         */
        return withContext(Dispatchers.IO) {
            try {
                service.execute()
            } catch (e: WebServiceFailedException) {
                null
            }
        }
    }
}
