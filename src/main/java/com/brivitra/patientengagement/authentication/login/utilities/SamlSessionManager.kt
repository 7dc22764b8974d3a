/*
 * Keeps both values in process-wide fields of a singleton, with JvmStatic accessors for Java
 * callers.
 */
package com.brivitra.patientengagement.authentication.login.utilities

/**
 * Keeps the SAML token a login hands out and the external logout URL an OIDC federated login must
 * end with, for the web session's log out.
 */
object SamlSessionManager {
    /**
     * Null until set; there is no method to clear them, so a value lasts until it is replaced or
     * the process ends.
     */
    private var samlToken: String? = null
    private var overrideExternalLogoutUrl: String? = null

    @JvmStatic
    fun getSamlToken(): String? = samlToken

    @JvmStatic
    fun setSamlToken(token: String) {
        samlToken = token
    }

    @JvmStatic
    fun getOverrideExternalLogoutUrl(): String? = overrideExternalLogoutUrl

    @JvmStatic
    fun setOverrideExternalLogoutUrl(url: String) {
        overrideExternalLogoutUrl = url
    }
}
