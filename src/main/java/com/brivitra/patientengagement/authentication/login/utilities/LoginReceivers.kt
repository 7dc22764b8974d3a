/*
 * Supplies one broadcast receiver per login step, all sharing LoginStepReceiver's onReceive, so a
 * subclass only names the loginState flag its step sets. Every receiver holds the same
 * AuthenticateResponse and LoginRequest, so the flag it sets is seen by the next completeFullLogin
 * pass. Steps built without an answer extra always continue. The other steps continue only when
 * the intent carries that extra as true.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.applicationApi

/*
 * The receivers of the login chain. Each waits for the broadcast that ends one step, marks that
 * step done in the response's loginState and re-enters LoginHelper.completeFullLogin, which goes
 * on with the next step.
 */

internal abstract class LoginStepReceiver(
    protected val response: AuthenticateResponse,
    protected val loginRequest: IAuthenticationComponentAPI.LoginRequest,
    /** The extra with the step's yes or no, for a step whose no ends the login (and signs out) with [failure]. */
    private val answerExtra: String? = null,
    private val failure: LoginResultCode = LoginResultCode.GENERIC_ERROR,
) : BroadcastReceiver() {

    /**
     * Sets the step's flag on the shared loginState; it runs before completeFullLogin, so the pass
     * that starts sees the step as finished.
     */
    abstract fun markDone(state: AuthenticateResponse.LoginState)

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without an answer extra, any broadcast counts as done, even a null intent. With one, a
        // missing extra reads as false and ends the login, just as an explicit no does.
        if (answerExtra == null || intent?.getBooleanExtra(answerExtra, false) == true) {
            markDone(response.loginState)
            LoginHelper.completeFullLogin(response, loginRequest)
        } else {
            // The login is given up: the app logs out locally and returns to the start.
            context?.let { applicationApi?.logOut(it) }
            // Reports the receiver's failure code to the request after the local logout:
            // GENERIC_ERROR unless a subclass passes another.
            LoginHelper.handleError(failure, loginRequest)
        }
    }
}

/**
 * Has no answer extra, so any broadcast marks branding loaded.
 */
internal class BrandingSettingsReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest) {
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.isBrandingSettingsLoadedDone = true
    }
}

/**
 * Has no answer extra either, so any broadcast completes this step.
 */
internal class MyChartRefReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest) {
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.isMyChartRefAsyncLoginDone = true
    }
}

/**
 * A verified code lets the login go on; a failed or cancelled verification ends it (and signs out).
 */
internal class TwoFactorAuthenticationReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest, EXTRA_TWO_FACTOR_SUCCESSFUL) {
    /**
     * Reached only on a true EXTRA_TWO_FACTOR_SUCCESSFUL; a false one ends the login with the
     * default GENERIC_ERROR.
     */
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.twoFactorSuccessful = true
    }

    companion object {
        /**
         * The extra names live in companions, so senders set the same keys the receivers read.
         */
        const val EXTRA_TWO_FACTOR_SUCCESSFUL = "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_SUCCESSFUL"
    }
}

/**
 * A changed password lets the login go on; leaving the password page without a change ends it (and signs out).
 */
internal class PasswordChangeReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest, EXTRA_PASSWORD_CHANGED, LoginResultCode.PASSWORD_EXPIRED) {
    /**
     * Reached only on a true EXTRA_PASSWORD_CHANGED; otherwise the login ends with
     * PASSWORD_EXPIRED.
     */
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.passwordExpiredSuccessful = true
    }

    companion object {
        const val EXTRA_PASSWORD_CHANGED = "IAuthenticationComponentAPI#EXTRA_PASSWORD_CHANGED"
    }
}

/**
 * Declined terms end the login (and sign out); accepted terms let it go on.
 */
internal class TermsAndConditionsReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest, EXTRA_TERMS_AND_CONDITIONS_ACCEPTED, LoginResultCode.TERMS_NOT_ACCEPTED) {
    /**
     * Reached only on a true EXTRA_TERMS_AND_CONDITIONS_ACCEPTED; otherwise the result is
     * TERMS_NOT_ACCEPTED.
     */
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.termsAndConditionsSuccessful = true
    }

    companion object {
        const val EXTRA_TERMS_AND_CONDITIONS_ACCEPTED = "IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_ACCEPTED"
    }
}

/**
 * A failed or skipped setup still ends the step: the user logs in without a secondary login.
 */
internal class SecondaryLoginSetupReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest) {
    /**
     * Named successful, but it is set for any broadcast because this receiver has no answer extra.
     */
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.secondaryLoginSetupSuccessful = true
    }
}

internal class PushNotificationSetupReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) :
    LoginStepReceiver(response, loginRequest) {
    /**
     * As with the setup step above, any broadcast marks push notification setup done.
     */
    override fun markDone(state: AuthenticateResponse.LoginState) {
        state.pushNotificationSetupSuccessful = true
    }
}
