/*
 * Decides whether the current user may use secondary, passcode or biometric login by combining
 * WPUser feature flags, the session lock, the current WebServer and per-user security points, and
 * clears or resets stored secondary-login data through PreferenceReader. isSecondaryLoginAvailable
 * is the gate that the passcode and biometric checks call first. When the secondary-login off
 * switch feature is present, each check defers to its own named security point rather than the
 * server setting. The clear-all methods reset state before clearing the session, either for every
 * org or for one orgId.
 */
package epic.mychart.android.library.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

/**
 * Centralized login state verification and session lifecycle management.
 */
object LoginStateHelper {

    @JvmStatic
    fun isSecondaryLoginWithoutPasswordEnabled(): Boolean =
        WPUser.hasFeature(EpicServicesAvailable2018.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD)

    /**
     * Gives the same answer as isSecondaryLoginAvailable.
     */
    @JvmStatic
    fun isLoginAllowed(): Boolean = isSecondaryLoginAvailable()

    @JvmStatic
    fun isPasscodeLoginAvailable(): Boolean {
        if (!isSecondaryLoginAvailable()) {
            return false
        }
        // With the off switch feature, passcode login also needs its own security point; without
        // it, secondary login being available is enough.
        return if (hasSecondaryLoginOffSwitch()) {
            MyChartPerson.hasSecurityPoint("MyChartMobilePasscodeLogin", WPUser.currentUserOrNull)
        } else {
            true
        }
    }

    /**
     * Gives the same answer as isPasscodeLoginAvailable.
     */
    @JvmStatic
    fun isPasscodeAvailable(): Boolean = isPasscodeLoginAvailable()

    /**
     * As for passcode login: secondary login must be available, and with the off switch present the
     * biometric security point is also required.
     */
    @JvmStatic
    fun isBiometricLoginAvailable(): Boolean {
        if (!isSecondaryLoginAvailable()) {
            return false
        }
        return if (hasSecondaryLoginOffSwitch()) {
            MyChartPerson.hasSecurityPoint("MyChartMobileBiometricLogin", WPUser.currentUserOrNull)
        } else {
            true
        }
    }

    /**
     * A user is logged in and the session has not timed out.
     */
    @JvmStatic
    fun isLoggedIn(): Boolean = WPUser.authenticationStatus != WPAPIAuthenticationStatus.NOT_AUTHENTICATED

    @JvmStatic
    fun isSecondaryLoginAvailable(): Boolean {
        val currentUser = WPUser.currentUserOrNull
        // A locked session blocks secondary login unless the password-free secondary login feature
        // is on; with no current user this check is skipped.
        if (currentUser != null && currentUser.isSessionLocked && !isSecondaryLoginWithoutPasswordEnabled()) {
            return false
        }
        // Self-submitted apps are blocked here even if the security point would allow it; with no
        // current server the comparison null == false is false, so nothing is blocked.
        if (MyChartManager.isSelfSubmittedApp() &&
            WebServer.currentServer?.allowsSecondaryLogin() == false
        ) {
            return false
        }

        if (hasSecondaryLoginOffSwitch()) {
            return MyChartPerson.hasSecurityPoint(
                "MyChartMobileSecondaryLogin",
                WPUser.currentUserOrNull
            )
        } else {
            // Without the off switch the server's setting decides, and with no current server the
            // result is true.
            return WebServer.currentServer?.allowsSecondaryLogin() ?: true
        }
    }

    private fun hasSecondaryLoginOffSwitch(): Boolean =
        WPUser.hasFeature(EpicServicesAvailable2024.SECONDARY_LOGIN_OFF_SWITCH)

    @JvmStatic
    fun clearSession(context: Context) {
        PreferenceReader.clearSecondaryLoginSession(context)
    }

    @JvmStatic
    fun clearSessionForOrg(context: Context, orgId: String) {
        PreferenceReader.clearSecondaryLoginSessionForOrg(context, orgId)
    }

    @JvmStatic
    fun resetState(context: Context) {
        PreferenceReader.resetSecondaryLoginState(context)
    }

    @JvmStatic
    fun resetStateForOrg(context: Context, orgId: String) {
        PreferenceReader.resetSecondaryLoginStateForOrg(context, orgId)
    }

    @JvmStatic
    fun clearAll(context: Context) {
        // Resets state first, then clears the session.
        resetState(context)
        clearSession(context)
    }

    @JvmStatic
    fun clearAllForOrg(context: Context, orgId: String) {
        resetStateForOrg(context, orgId)
        clearSessionForOrg(context, orgId)
    }
}
