/*
 * Carries the two-factor settings under the JSON names Gson maps, and answers the authentication
 * component's questions about which channels can deliver a code.
 */
package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.google.gson.annotations.SerializedName

/**
 * Two-factor details, built from the login response or loaded from the server: the allowed
 * destinations ("email", "sms"), whether trusted devices may be offered, and the masked addresses.
 */
class TwoFactorInformation(
    @SerializedName("AllowedDestinations") private val allowedDestinations: Array<String>,
    @SerializedName("IncludeTrustedDevices") val includeTrustedDevices: Boolean,
    @SerializedName("MaskedEmail") val maskedEmail: String?,
    @SerializedName("MaskedPhone") val maskedPhone: String?,
) : IAuthenticationComponentAPI.ITwoFactorInformation {

    /**
     * Matching trims and ignores case, so " SMS " counts as "sms"; an empty array allows nothing.
     */
    private fun allows(destination: String) = allowedDestinations.any { it.trim().equals(destination, ignoreCase = true) }

    override fun allowOptIn(): Boolean = false

    override fun allowOptInTOTP(): Boolean = false

    /**
     * A channel counts only when it is allowed and a masked address is present to show; SMS below
     * works the same way.
     */
    override fun isEmailDeliveryConfigured(): Boolean = allows("email") && !maskedEmail.isNullOrEmpty()

    override fun isOptedIn(): Boolean = true

    override fun isOptedInTOTP(): Boolean = false

    override fun isSMSDeliveryConfigured(): Boolean = allows("sms") && !maskedPhone.isNullOrEmpty()
}
