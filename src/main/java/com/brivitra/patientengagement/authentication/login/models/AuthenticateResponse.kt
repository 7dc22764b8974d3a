/*
 * Bundles an authentication result: a login status, user, server and login configuration models,
 * and a mutable LoginState of progress flags. modifyBuilder registers a custom Gson deserializer,
 * which takes the status from the "Status" field and parses the same whole JSON object once into
 * each model type, so every model picks its own fields from one flat response.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AuthenticateResponse(
    val loginStatus: LoginStatus, var userData: MyChartUser,
    val serverData: ServerConfigData, internal val loginData: LoginConfigData,
    internal var loginState: LoginState = LoginState()
) : GsonUtil.IGsonTypeAdapter {
    /**
     * The no-argument form yields a Failed status with default models and a fresh LoginState.
     */
    constructor() : this(LoginStatus.Failed, MyChartUser(), ServerConfigData(), LoginConfigData())

    /**
     * Every flag starts false and each is var, so callers can set them independently.
     */
    data class LoginState(
        var termsAndConditionsSuccessful: Boolean = false,
        var twoFactorSuccessful: Boolean = false,
        var passwordExpiredSuccessful: Boolean = false,
        var secondaryLoginSetupSuccessful: Boolean = false,
        var pushNotificationSetupSuccessful: Boolean = false,
        var isGetPatientAccessDone: Boolean = false,
        var isMyChartRefAsyncLoginDone: Boolean = false,
        var isBrandingSettingsLoadedDone: Boolean = false,
        var isCustomStringsLoadingDone: Boolean = false,
        var oidcFederatedLogoutRequested: Boolean = false,
        var fullPatientAccessDone: Boolean = false
    )

    override fun modifyBuilder(builder: GsonBuilder) {
        builder.registerTypeAdapter(AuthenticateResponse::class.java, AuthenticateResponseDeserializer())
    }

    private class AuthenticateResponseDeserializer : JsonDeserializer<AuthenticateResponse> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AuthenticateResponse {
            val gson = GsonUtil.getGson()
            val statusElement = json?.asJsonObject?.get("Status")
            val status = gson.fromJson(statusElement, LoginStatus::class.java)
            val userData = gson.fromJson(json, MyChartUser::class.java)
            val serverData = gson.fromJson(json, ServerConfigData::class.java)
            val loginData = gson.fromJson(json, LoginConfigData::class.java)
            // Gson returns null for a missing or JSON-null input, so an absent "Status" makes
            // status!! throw here rather than yield a partial response.
            return AuthenticateResponse(status!!, userData!!, serverData!!, loginData!!)
        }
    }
}
