/*
 * Gson fills these fields from the login settings of an authenticate response, each matched to its
 * JSON key by SerializedName. The response decides password-reset redirects, trusted devices and
 * the two-factor step.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/**
 * The login settings of an authenticate response. Keys absent from the JSON keep the defaults.
 */
class LoginConfigData {
    /**
     * Initialized fields with a no-argument constructor: the defaults are set when the object is
     * built, and Gson then overwrites only the keys the JSON holds.
     */
    @SerializedName("CanRedirectToPasswordReset")
    var canRedirectToPasswordReset = false

    @SerializedName("MaxPasswordResetTriesReached")
    var maxPasswordResetTriesReached = false

    @SerializedName("TwoFactorStatus")
    var twoFactorStatus = TwoFactorAuthenticationStatus.Unknown

    // Comma list such as "email,sms".
    @SerializedName("TwoFactorAllowedDestinations")
    var twoFactorAllowedDestinations: String? = null

    @SerializedName("AllowTrustedDevices")
    var allowTrustedDevices = false

    @SerializedName("MaskedEmail")
    var maskedEmail: String? = null

    @SerializedName("MaskedPhone")
    var maskedPhone: String? = null

    @SerializedName("SamlToken")
    var samlToken: String? = null

    @SerializedName("RemoteProxyFollowUpRequired")
    var remoteProxyFollowUpRequired = false
}
