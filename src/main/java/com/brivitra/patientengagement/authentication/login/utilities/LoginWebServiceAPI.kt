/*
 * Builds the login call from a LoginRequest. The request fields are copied into a private JSON
 * body and posted to the entry's URL plus the Authenticate path. The shared JSON processor then
 * parses the reply into AuthenticateResponse. Listeners are set here from the arguments, so the
 * caller only has to run the returned service. One instance is reached through getApi.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import com.google.gson.annotations.SerializedName

/**
 * The log in call: posts the typed or stored credentials to the organization's server and reads
 * back the AuthenticateResponse. The caller runs the returned service.
 */
internal class LoginWebServiceAPI private constructor() {

    /**
     * Every field is read once, when the body is built, so later changes to the request do not
     * reach a body already made.
     */
    private class AuthenticateRequest(request: IAuthenticationComponentAPI.LoginRequest) {
        @SerializedName("Username")
        val username: String? = request.username

        @SerializedName("Password")
        val password: String? = request.password

        /**
         * Sent as the auth type constant's name, as text rather than as its ordinal.
         */
        @SerializedName("AuthType")
        val authType: String = request.authType.name

        @SerializedName("RememberLogin")
        val rememberLogin: Boolean = request.isRememberLogin

        @SerializedName("UseBiometrics")
        val useBiometrics: Boolean = request.isUseBiometrics

        /**
         * An empty Optional gives null, so no method is named; otherwise the method constant's
         * name is sent.
         */
        @SerializedName("SecondaryLoginMethod")
        val secondaryLoginMethod: String? =
            (request.secondaryLoginMethod.orElse(null) as IMyChartRefComponentAPI.SecondaryLoginMethod?)?.name
    }

    /**
     * The entry URL is joined as given, so it must end with a slash: a base ending in "/app/"
     * gives ".../app/api/login/Authenticate".
     */
    fun performLogin(
        request: IAuthenticationComponentAPI.LoginRequest,
        onComplete: OnWebServiceCompleteListener<AuthenticateResponse>,
        onError: OnWebServiceErrorListener,
    ): WebService<AuthenticateResponse> =
        WebService<AuthenticateResponse>(true)
            .setUrl(request.entry.url + "api/login/Authenticate")
            .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Json))
            .setRequestBody(AuthenticateRequest(request))
            .setResponseProcessor(MyChartJsonResponseProcessor(AuthenticateResponse::class.java, null))
            .setCompleteListener(onComplete)
            .setErrorListener(onError)

    companion object {
        // Created once with the companion; the private constructor leaves getApi as the only way
        // to reach it.
        private val api = LoginWebServiceAPI()

        @JvmStatic
        fun getApi() = api
    }
}
