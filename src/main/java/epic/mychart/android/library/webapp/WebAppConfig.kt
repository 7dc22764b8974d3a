/*
 * Decides web-app availability from WPUser's current user alone: enabled means someone is logged
 * in, and allowed also requires that this user is not limited to proxy-subject access.
 */
package epic.mychart.android.library.webapp

import epic.mychart.android.library.general.WPUser

/**
 * Whether the web pages of the current user's server may be opened in the app.
 */
object WebAppConfig {
    /**
     * The web app is enabled while a user is logged in.
     */
    @JvmStatic
    fun isEnabled(): Boolean = WPUser.currentUserOrNull != null

    /**
     * Restricted mode: the user may only act for the proxy subjects given to them.
     */
    @JvmStatic
    fun isRestrictedMode(inTestMode: Boolean): Boolean =
        WPUser.currentUserOrNull?.isRestrictedToProxySubjectAccess() == true

    /**
     * When no one is logged in this is false, whatever the restriction check would say.
     */
    @JvmStatic
    fun isWebAppAllowed(inTestMode: Boolean): Boolean = isEnabled() && !isRestrictedMode(inTestMode)

    /**
     * Estimates follow only the logged-in check; the restriction does not affect them.
     */
    @JvmStatic
    fun isPatientEstimatesEnabled(): Boolean = isEnabled()
}
