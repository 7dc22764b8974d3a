/*
 * Builds each session-bound login call through one post helper. The helper sets a JSON request
 * body and a URL made of the user's Interconnect base plus a path. A JsonProcessor then hands the
 * response text to a per-call Gson reader. Calls are built but not run: the caller attaches
 * listeners with the onSuccess and onFailure extensions below and runs the service. One shared
 * instance is reached through getApi.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.brivitra.patientengagement.core.webservice.processor.MyChartResponseProcessor
import com.google.gson.annotations.SerializedName

/**
 * The calls of the login chain made with the logged-in user's session: the patients the user may
 * act for, the logout URL of an OIDC federated login, the user's two-factor details, and sending and
 * verifying a two-factor code.
 * Each returns a service to be given its onSuccess / onFailure and run.
 */
internal class GeneratedLoginWebServiceAPI private constructor() {

    /**
     * mobileLogoutUrl stays null when the reply has no MobileLogoutUrl key.
     */
    class GetFederatedOIDCLogoutResponse {
        @SerializedName("MobileLogoutUrl")
        var mobileLogoutUrl: String? = null
    }

    /**
     * Both sendTwoFactorCode and verifyTwoFactorCode read this; success stays false unless the
     * body sets it true.
     */
    class TwoFactorCodeResponse {
        @SerializedName("Success")
        var success = false
    }

    /**
     * The request bodies are private: only their SerializedName keys matter once the Json request
     * processor writes them out.
     */
    private class SendTwoFactorCodeRequest(@SerializedName("Destination") val destination: String)

    private class VerifyTwoFactorCodeRequest(@SerializedName("Code") val code: String)

    private class GetPatientAccessesRequest(
        @SerializedName("ForLogin") val forLogin: Boolean,
        @SerializedName("RemoteProxyFollowup") val remoteProxyFollowup: Boolean,
    )

    /**
     * Keeps the shared MyChartResponseProcessor behaviour for the user context and replaces only
     * body parsing; a null body gives null without calling read.
     */
    private class JsonProcessor<T>(userContext: UserContext?, private val read: (String) -> T?) : MyChartResponseProcessor<T>(userContext) {
        override fun processResponse(response: String?): T? = response?.let(read)
    }

    /**
     * All calls here post JSON with the app's user agent; only the path, body and reader change
     * between them.
     */
    private fun <T> post(userContext: UserContext?, path: String, body: Any, read: (String) -> T?): WebService<T> =
        WebService<T>(false)
            .setUrl(userContext?.user?.getWebServiceUrl(UrlType.Interconnect) + path)
            .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Json))
            .setRequestBody(body)
            .setResponseProcessor(JsonProcessor(userContext, read))

    /**
     * The server answers with a JSON array, read as MyChartPatient[] and turned into a list; a
     * null parse gives null, not an empty list.
     */
    fun getPatientAccesses(userContext: UserContext?, forLogin: Boolean, remoteProxyFollowup: Boolean): WebService<List<MyChartPatient>> =
        post(userContext, "api/login/GetPatientAccesses", GetPatientAccessesRequest(forLogin, remoteProxyFollowup)) {
            GsonUtil.getGson().fromJson(it, Array<MyChartPatient>::class.java)?.toList()
        }

    /**
     * Unlike the other calls it needs a non-null context; the bare Any() body is written by Gson
     * as an empty JSON object.
     */
    fun getFederatedOIDCLogout(userContext: UserContext): WebService<GetFederatedOIDCLogoutResponse> =
        post(userContext, "api/login/GetFederatedOIDCLogout", Any()) {
            GsonUtil.getGson().fromJson(it, GetFederatedOIDCLogoutResponse::class.java)
        }

    /** Asks the server to send a two-factor code to the destination ("email" or "sms"). */
    fun sendTwoFactorCode(userContext: UserContext?, destination: String): WebService<TwoFactorCodeResponse> =
        post(userContext, "api/twofactor/SendCode", SendTwoFactorCodeRequest(destination)) {
            GsonUtil.getGson().fromJson(it, TwoFactorCodeResponse::class.java)
        }

    /** The user's two-factor details: where a code can go, with the masked addresses. */
    fun getTwoFactorInformation(userContext: UserContext?): WebService<TwoFactorInformation> =
        post(userContext, "api/twofactor/GetTwoFactorInformation", Any()) {
            GsonUtil.getGson().fromJson(it, TwoFactorInformation::class.java)
        }

    /**
     * The entered code goes out under the key Code, and the reply is read into the same
     * TwoFactorCodeResponse that sending uses.
     */
    fun verifyTwoFactorCode(userContext: UserContext?, code: String): WebService<TwoFactorCodeResponse> =
        post(userContext, "api/twofactor/VerifyCode", VerifyTwoFactorCodeRequest(code)) {
            GsonUtil.getGson().fromJson(it, TwoFactorCodeResponse::class.java)
        }

    companion object {
        /**
         * Created once with the companion; the private constructor leaves getApi as the only way
         * to reach it.
         */
        private val api = GeneratedLoginWebServiceAPI()

        @JvmStatic
        fun getApi() = api
    }
}

/** What to do with the result; the service's complete listener. */
internal fun <T> WebService<T>.onSuccess(block: (T) -> Unit): WebService<T> = setCompleteListener { block(it) }

/** What to do when the call fails; the service's error listener. */
internal fun <T> WebService<T>.onFailure(block: (WebServiceFailedException) -> Unit): WebService<T> = setErrorListener { block(it) }
