/*
 * Runs a sign-in from the first request to a final success or error broadcast, and fills in
 * display details for login menu features. Each perform*Login entry point records the attempt type
 * and builds a LoginRequest. performLogin then guards with alreadyLoggingIn, sends the request,
 * and hands the reply to handleAuthResponse, which maps the server status to an error or to
 * completeFullLogin. completeFullLogin is a chain of steps; any step may pause for an activity, a
 * broadcast or a web call and then re-enter the chain, and flags on response.loginState let
 * finished steps pass at once. Every outcome leaves through sendLoginEvent, which stores the
 * intent on LoginFragment and broadcasts it, and the get* readers decode those intents.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.TermsStatus
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature.AppUriType
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.component.util.authenticationApi
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.allTrueOrNull
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import java.io.Serializable

object LoginHelper {
    /**
     * Codes written under LOGIN_EVENT_CODE_KEY in each login event intent. value is the number
     * that travels in the intent, and UNKNOWN (-1) is also the default a reader falls back to when
     * the extra is absent.
     */
    enum class LoginEventCode(val value: Int) {
        UNKNOWN(-1),
        START_LOGIN(1),
        LOGIN_ERROR(2),
        LOGIN_SUCCESS(3),
        ;

        companion object {
            /**
             * Linear search over entries, where any value with no match maps to UNKNOWN. For
             * example, fromInt(2) gives LOGIN_ERROR and fromInt(7) gives UNKNOWN.
             */
            fun fromInt(value: Int) = entries
                .find { it.value == value } ?: UNKNOWN
        }
    }

    /**
     * Extra names that sendLoginEvent uses to write the event intent and that the get* readers use
     * to read it back. Writer and readers depend on the same strings, so a change must be made on
     * both sides.
     */
    private const val LOGIN_EVENT_CODE_KEY = "LoginHelper.LoginEventCode"
    private const val LOGIN_RESULT_CODE_KEY = "LoginHelper.LoginResultCode"
    private const val LAUNCH_DEEP_LINK_KEY = "DeepLinkMainActivity_launchDeepLink"
    private const val LOGIN_DEEP_LINK_KEY = "LoginHelper.DeepLink"
    private const val LOGIN_ORG_ID_KEY = "LoginHelper.OrgId"
    private const val LOGIN_IS_TOKEN_KEY = "LoginHelper.IsTokenLogin"
    private const val LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue"
    /**
     * SharedPreferences file and key for the organization of the last completed login.
     * saveLastLoginOrg writes them and getLastLoginOrg reads them.
     */
    private const val LOGIN_LAST_ORG_PREFS = "LoginHelper_Prefs"
    private const val LOGIN_LAST_ORG_KEY = "LastLoginOrgId"

    /**
     * True from the moment performLogin accepts a request until a success or error event has been
     * sent. Only this object can change it, but Kotlin and Java callers can both read it.
     */
    @JvmStatic
    var alreadyLoggingIn = false
        private set
    /**
     * There is one slot per pausing step of the chain. Each slot holds the receiver registered for
     * that step's completion broadcast, so the step can unregister it before it registers again.
     */
    private var twoFactorAuthenticationBroadcastReceiver: BroadcastReceiver? = null
    private var secondaryLoginSetupBroadcastReceiver: BroadcastReceiver? = null
    private var pushNotificationSetupBroadcastReceiver: BroadcastReceiver? = null
    private var mychartRefBroadcastReceiver: BroadcastReceiver? = null
    private var passwordChangeBroadcastReceiver: BroadcastReceiver? = null
    private var brandingSettingsBroadcastReceiver: BroadcastReceiver? = null
    private var termsAndConditionsBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Link captured when a login succeeds and passed with the LOGIN_SUCCESS event. It stays on the
     * object after the event has been sent.
     */
    private var deepLinkForLaunch: IDeepLink? = null

    /**
     * Looked up again on every access rather than cached. If the application component is missing
     * or its context is null, the getter throws IllegalStateException, so any step that reads
     * appContext can fail this way.
     */
    private val appContext: Context
        get() = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.applicationContext
            ?: throw IllegalStateException("IApplicationComponentAPI::getAppContext is null!")

    /**
     * A null login is ignored and no event is sent. Otherwise the method records UsernamePassword
     * as the last attempt type and starts a PASSWORD request. The first false argument sits in the
     * position that performTokenLogin fills with isDirectLogin, and useBiometrics goes last.
     */
    @JvmStatic
    fun performUsernamePasswordLogin(
        login: OrganizationLogin?,
        username: String?,
        password: String?,
        useBiometrics: Boolean,
    ) {
        if (login == null) return
        login.setLastAttemptType(OrganizationLogin.LoginAttemptType.UsernamePassword)
        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                login.phonebookEntry,
                username,
                password,
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD,
                false,
                useBiometrics,
            ),
        )
    }

    /**
     * Same shape as the password entry point, with these differences: the token goes in the
     * password position, AuthType is TOKEN, isDirectLogin is passed through, and the last flag is
     * always false. Events from this request carry LOGIN_IS_TOKEN_KEY set to true.
     */
    @JvmStatic
    fun performTokenLogin(
        login: OrganizationLogin?,
        username: String?,
        token: String?,
        isDirectLogin: Boolean,
    ) {
        if (login == null) return
        login.setLastAttemptType(OrganizationLogin.LoginAttemptType.Token)
        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                login.phonebookEntry,
                username,
                token,
                IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN,
                isDirectLogin,
                false,
            ),
        )
    }

    /**
     * The passcode or biometric value takes the username position and the device token takes the
     * password position. useBiometrics chooses both the recorded attempt type and the extra
     * secondary-method argument: true gives Biometric and BIOMETRIC, false gives Passcode and
     * PASSCODE. cleanupAndBlockSecondaryLoginIfNecessary later checks that method against the
     * organization's switches.
     */
    @JvmStatic
    fun performDeviceTokenLogin(
        login: OrganizationLogin?,
        passcodeOrBiometric: String?,
        deviceToken: String?,
        useBiometrics: Boolean,
    ) {
        if (login == null) return
        login.setLastAttemptType(if (useBiometrics) {
            OrganizationLogin.LoginAttemptType.Biometric
        } else {
            OrganizationLogin.LoginAttemptType.Passcode
        })
        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                login.phonebookEntry,
                passcodeOrBiometric,
                deviceToken,
                IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN,
                false,
                false,
                if (useBiometrics) {
                    IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC
                } else {
                    IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE
                },
            ),
        )
    }

    /**
     * No username is sent, and the OAuth token takes the password position. Events from this
     * request carry LOGIN_IS_TOKEN_KEY set to true. performOIDCFederatedLogoutUrlIfNeeded acts
     * only on TOKEN requests, so OAUTH_TOKEN requests do not reach it.
     */
    @JvmStatic
    fun performOAuthTokenLogin(
        login: OrganizationLogin?,
        token: String?,
    ) {
        if (login == null) return
        login.setLastAttemptType(OrganizationLogin.LoginAttemptType.OAuthToken)
        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                login.phonebookEntry,
                null,
                token,
                IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN,
                false,
                false,
            ),
        )
    }

    /**
     * Only one login runs at a time. A second attempt while alreadyLoggingIn is set is answered
     * with GENERIC_ERROR and leaves the running login alone. The flag is set before START_LOGIN is
     * sent and is cleared on success or through handleError.
     */
    private fun performLogin(request: IAuthenticationComponentAPI.LoginRequest) {
        // This early error is sent directly rather than through handleError. As a result
        // alreadyLoggingIn stays true and the inactivity timer is not stopped, so the login
        // already running is left undisturbed.
        if (alreadyLoggingIn) {
            sendLoginEvent(LoginEventCode.LOGIN_ERROR, mapOf(LOGIN_RESULT_CODE_KEY to LoginResultCode.GENERIC_ERROR.value), request, null, null)
            return
        }
        // Checked before the flag is set. A blocked attempt goes through handleError, which clears
        // a flag that is still false.
        val canPerformLogin = canPerformLogin()
        if (canPerformLogin != LoginResultCode.SUCCESS) {
            handleError(canPerformLogin, request)
            return
        }

        alreadyLoggingIn = true
        sendLoginEvent(LoginEventCode.START_LOGIN, null, request, null, null)

        // A biometric sign-in needs the entry to remember this username. Both values are stored on
        // the entry before the request goes out, whatever the outcome of the request.
        if (request.isUseBiometrics) {
            request.entry.setRememberLogin(true)
            request.entry.setUsername(request.username)
        }

        // Both callbacks end by returning null to fit the API's callback type. run() starts the
        // call only after both callbacks are attached.
        LoginWebServiceAPI.getApi().performLogin(
            request,
            { response ->
                handleAuthResponse(response, request)
                null
            },
            { ex: WebServiceFailedException ->
                when (ex.exceptionType) {
                    // No-network and too-many-requests failures map to their own result codes and
                    // are not submitted as reportable issues.
                    WebServiceExceptionType.NoNetworkConnectionError -> {
                        handleError(LoginResultCode.NETWORK_NOT_AVAILABLE, request)
                        return@performLogin Unit
                    }
                    WebServiceExceptionType.TooManyRequestsError -> {
                        handleError(LoginResultCode.SERVER_OVERLOAD, request)
                        return@performLogin Unit
                    }
                    else -> {
                        // Any other failure type is submitted first and then passed to
                        // handleError, which places it in the error event under
                        // LOGIN_REPORTABLE_ISSUE_KEY.
                        val reportableIssue = ReportableIssue(request.entry, ex, appContext)
                        reportableIssue.submit()
                        handleError(LoginResultCode.WEBSERVICE_ERROR, request, reportableIssue)
                    }
                }
                null
            },
        ).run()
    }

    /**
     * Maps a completed web response either to an error event or to the full login chain. A
     * read-only server and a missing hosting application are checked first and stop the login
     * whatever its status.
     */
    private fun handleAuthResponse(
        response: AuthenticateResponse,
        request: IAuthenticationComponentAPI.LoginRequest,
    ) {
        val serverData = response.serverData
        val userData = response.userData
        if (serverData.readOnlyServer) {
            handleError(LoginResultCode.READ_ONLY_SERVER, request)
            return
        }

        val app = IAuthenticationComponentHostingApplication.getInstance() ?: run {
            handleError(LoginResultCode.GENERIC_ERROR, request)
            return
        }

        when (response.loginStatus) {
            LoginStatus.Success, LoginStatus.PasswordExpired -> {
                // Cases for PasswordExpired: a DEVICE_TOKEN request gets MUST_USE_PASSWORD when
                // password services exist. Without them, the secondary login is cleared and the
                // request gets SECONDARY_LOGIN_PASSWORD_CHANGED. Any other auth type without
                // password services gets PASSWORD_EXPIRED. With password services it falls through
                // like Success, and the chain later opens the password change step.
                if (response.loginStatus == LoginStatus.PasswordExpired) {
                    val canHandleExpiredPassword = canHandleExpiredPassword(response)
                    if (request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                        if (canHandleExpiredPassword) {
                            handleError(LoginResultCode.MUST_USE_PASSWORD, request)
                        } else {
                            request.entry.clearSecondaryLogin(appContext)
                            handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, request)
                        }
                        return
                    } else if (!canHandleExpiredPassword) {
                        handleError(LoginResultCode.PASSWORD_EXPIRED, request)
                        return
                    }
                }

                // A null or empty username from the server falls back to the one in the request.
                // For example, a server value of "" with a request value of "user1" stores "user1"
                // on userData.
                var username = StringUtils.nullIfEmpty(userData.username)
                if (username == null) username = request.username

                userData.username = username
                // The hosting app is told of the initial login, and the onboarding step list is
                // built, before the secondary-login check. Both have therefore already happened
                // when that check stops the login.
                app.onInitialLoginCompleted(appContext, response, request.entry, request.authType)
                populateOnboardingWorkflow(response)
                if (cleanupAndBlockSecondaryLoginIfNecessary(request)) return
                completeFullLogin(response, request)
            }
            // canRedirectToPasswordReset is checked before maxPasswordResetTriesReached. If
            // neither flag is set, the generic status-to-code mapping is used. The reset variant
            // is CAN_RESET only when the hosting app can launch the reset workflow for this entry.
            LoginStatus.Failed -> handleError(
                when {
                    response.loginData.canRedirectToPasswordReset -> {
                        if (app.canLaunchResetPasswordWorkflow(appContext, request.entry)) {
                            LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET
                        } else {
                            LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET
                        }
                    }
                    response.loginData.maxPasswordResetTriesReached -> {
                        LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED
                    }
                    else -> LoginResultCode.getCodeForStatus(response.loginStatus)
                },
                request,
            )
            // Only device-token attempts clear the stored secondary login before the error is
            // sent. Other auth types get the plainly mapped code.
            LoginStatus.SecondaryLoginPasswordChanged -> {
                if (request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                    request.entry.clearSecondaryLogin(appContext)
                    handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, request)
                } else {
                    handleError(LoginResultCode.getCodeForStatus(response.loginStatus), request)
                }
            }
            LoginStatus.SecondaryLoginInvalidAuthToken,
            LoginStatus.SecondaryLoginDeviceInActive,
            LoginStatus.SecondaryLoginUnknownError,
            LoginStatus.SecondaryLoginDeviceNotFound,
            LoginStatus.SecondaryLoginDisabledByOrganization,
            -> {
                // For these secondary-login failures the org's stored login state is cleared before
                // the error is sent.
                myChartRefComponentApi?.clearLoginStateForOrg(appContext, request.entry.orgId)
                handleError(LoginResultCode.getCodeForStatus(response.loginStatus), request)
            }
            else -> handleError(LoginResultCode.getCodeForStatus(response.loginStatus), request)
        }
    }

    /**
     * True when the 2017 feature list includes PASSWORD_SERVICES. handleAuthResponse,
     * populateOnboardingWorkflow and performPasswordExpired all use this to decide whether an
     * expired password can be changed in the app or must end the login.
     */
    private fun canHandleExpiredPassword(response: AuthenticateResponse): Boolean {
        return response.userData.available2017Features.contains(
            EpicServicesAvailable2017.PASSWORD_SERVICES,
        )
    }

    /**
     * Returns true when the login must stop; in that case the error has already been sent. It
     * first strips secondary login data the organization has switched off: all of it when the
     * secondary feature is off, otherwise the passcode and biometric parts separately. If the
     * request used a switched-off method, the login is then blocked. For example, a biometric
     * device-token login with biometrics off clears biometric login and sends
     * SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION.
     */
    private fun cleanupAndBlockSecondaryLoginIfNecessary(loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        val app = authHostingApi ?: run {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            return true
        }

        if (!app.isSecondaryLoginFeatureAvailable) {
            loginRequest.entry.clearSecondaryLogin(appContext)
        } else {
            if (!app.isPasscodeLoginFeatureAvailable) {
                loginRequest.entry.clearPasscodeLogin(appContext)
            }
            if (!app.isBiometricLoginFeatureAvailable) {
                loginRequest.entry.clearBiometricLogin(appContext)
            }
        }

        // When the request carries no secondary method, only the cleanup above applies and the
        // login goes on.
        if (!loginRequest.secondaryLoginMethod.isPresent) return false
        val loginMethod = loginRequest.secondaryLoginMethod.get() as IMyChartRefComponentAPI.SecondaryLoginMethod
        val isFeatureDisabled =
            (loginMethod == IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE &&
                    !app.isPasscodeLoginFeatureAvailable) ||
                    (
                        loginMethod == IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC &&
                            !app.isBiometricLoginFeatureAvailable
                        )

        if (isFeatureDisabled) {
            handleError(LoginResultCode.SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION, loginRequest)
            return true
        }
        return false
    }

    /**
     * Builds the ordered list of mid-login onboarding steps this response calls for and hands it
     * to the onboarding component. Without an onboarding component, nothing is built. Steps appear
     * in the order they are added here. Several conditions match those used by the chain steps
     * that open the corresponding pages.
     */
    private fun populateOnboardingWorkflow(response: AuthenticateResponse) {
        val onboardingComponentApi = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Onboarding,
            IOnboardingComponentAPI::class.java,
        ) ?: return
        val serverData = response.serverData
        // Read once into a local, because each read of the property looks up the component again
        // and may throw.
        val appContext = appContext
        val workflow = arrayListOf<IOnboardingComponentAPI.MidLoginOnboardingStep>()

        // Two Factor Authentication
        val twoFactorStatus = response.loginData.twoFactorStatus
        // Only EnrollmentRequired adds a step here. Other two-factor statuses still go through
        // performTwoFactor in the chain but are not listed.
        if (twoFactorStatus == TwoFactorAuthenticationStatus.EnrollmentRequired) {
            workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT
        }

        // Password Expired
        if (response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.REQUIRED_PASSWORD_RESET
        }

        // Org Terms & Conditions
        val showTerms = serverData.showTerms
        // Any status other than DoNotShow lists the terms step, which is the same test
        // performTermsAndConditions uses.
        if (showTerms != TermsStatus.DoNotShow) {
            workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.ORG_TERMS_CONDITIONS
        }

        // Secondary Login Setup
        val refComponentApi = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.MyChartRef,
            IMyChartRefComponentAPI::class.java,
        )
        if (refComponentApi != null) {
            val hasDifferentSavedUsername = refComponentApi.hasDifferentSavedUsername()
            // Secondary login setup is offered only when no other username is saved and at least
            // one secondary login method is available.
            if (!hasDifferentSavedUsername) {
                val secondaryLoginMethods = refComponentApi.getAvailableSecondaryLoginMethods(appContext)
                if (secondaryLoginMethods.isNotEmpty()) {
                    workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP
                }
            }
        }

        // self submit push notifications setup
        val appComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java,
        )
        // Listed only for a self-submitted app whose ref component exists and reports that the
        // user has not yet viewed the notifications onboarding.
        if (appComponentAPI?.isSelfSubmittedApp() == true) {
            if (refComponentApi != null && !refComponentApi.hasUserViewedNotificationsOnboarding()) {
                workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
            }
        }

        // home page welcome
        val uc = appComponentAPI?.getUserContext()
        if (uc != null) {
            val homeApi = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
            val refApi = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            // The welcome step needs a patient user and a home page that shows no overlay. It also
            // needs an app that is not self-submitted, or one that isEpicSubmittedApp reports. A
            // missing application API counts as not self-submitted.
            if (response.userData.isPatient &&
                homeApi != null &&
                !homeApi.shouldShowHomePageOverlay(appContext, uc) &&
                (appComponentAPI == null || !appComponentAPI.isSelfSubmittedApp() || refApi?.isEpicSubmittedApp == true)
            ) {
                workflow += IOnboardingComponentAPI.MidLoginOnboardingStep.HOME_PAGE_WELCOME
            }
        }

        onboardingComponentApi.updateMidLoginOnboardingSteps(workflow)
    }

    /**
     * Asks for the photo of the current user and of each patient in the user context, and does not
     * use the results. A missing user context skips everything.
     */
    private fun preloadPatientAndUserImages() {
        // Preload the photos of the current user and patients
        val appContext = appContext
        val user = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java,
        )?.getUserContext()
        user?.user?.getPhoto(appContext, false, null)
        user?.patients?.forEach {
            it.getPhoto(appContext, false, null)
        }
    }

    /**
     * Runs the post-authentication chain. Each step returns true to let the chain go on or false
     * to stop it. A step that returns false has either sent an error or started something
     * asynchronous, after which completeFullLogin may be called again with the same response. On
     * that re-entry, the loginState flags make finished steps return true at once.
     */
    internal fun completeFullLogin(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        // This and resetLoginPreferences run on every re-entry of the chain, not only the first pass.
        WebSessionManager.clearSession()

        applicationApi?.resetLoginPreferences()

        // The step order is fixed: strings and branding first, then two-factor and password change
        // before any patient data, and the setup pages last. Moving a step changes what has
        // already run by the time each page opens.
        if (!loadCustomStrings(response, loginRequest)) return
        if (!performLoadBrandingSettings(response, loginRequest)) return
        if (!performTwoFactor(response, loginRequest)) return
        if (!performPasswordExpired(response, loginRequest)) return
        if (!getInitialPatientAccess(response, loginRequest)) return
        // Preloading is not a gate and never stops the chain.
        preloadPatientAndUserImages()
        if (!performTermsAndConditions(response, loginRequest)) return
        if (!getFullPatientAccess(response, loginRequest)) return
        if (!performMyChartRefAsyncLogin(response, loginRequest)) return
        if (!performSecondaryLoginSetup(response, loginRequest)) return
        if (!performMMFCMPushNotificationSetup(response, loginRequest)) return
        if (!performOIDCFederatedLogoutUrlIfNeeded(response, loginRequest)) return

        // A null hosting application, or a false result from handleLoginCompleted, ends with
        // GENERIC_ERROR. In that case none of the success bookkeeping below runs.
        val app = IAuthenticationComponentHostingApplication.getInstance()
        if (app?.handleLoginCompleted(appContext) == true) {
            saveLastLoginOrg(appContext)
            val samlToken = StringUtils.nullIfEmpty(response.loginData.samlToken)
            // An empty SAML token is treated as absent and leaves the session manager unchanged.
            samlToken?.let { SamlSessionManager.setSamlToken(it) }
            // The link that waited for the log in goes with the success event.
            deepLinkForLaunch = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)?.currentDeepLink
            val deepLinkOptions = deepLinkForLaunch?.deepLinkOptions
            // Adds SwitchPersonContext to that link's option collection in place. When there is no
            // current link, nothing is added.
            deepLinkOptions?.add(DeepLinkOption.SwitchPersonContext)
            ComponentAPIProvider.getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI::class.java,
            )?.saveCurrentAccountId()

            // Only an explicit false applies the entry's locale. A missing application API skips
            // this, the same as a branded app.
            if (applicationApi?.isBrandedApp == false) {
                applicationApi?.applyLocaleForPhonebookEntry(appContext, loginRequest.entry)
            }
            sendLoginEvent(LoginEventCode.LOGIN_SUCCESS, null, loginRequest, null, deepLinkForLaunch)
            // Cleared only after the success event has been sent.
            alreadyLoggingIn = false
        } else {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        }
    }

    /**
     * Asks the hosting app to load custom strings and returns false so the chain waits. On
     * success, the callback sets the flag and restarts the chain from the top, where this step now
     * returns true. On failure, the login ends with GENERIC_ERROR. A missing hosting API returns
     * handleError's false directly.
     */
    private fun loadCustomStrings(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.isCustomStringsLoadingDone) return true
        val app = authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        app.loadCustomStrings { if (it) {
            response.loginState.isCustomStringsLoadingDone = true
            completeFullLogin(response, loginRequest)
        } else {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest) }
        }
        return false
    }

    /**
     * Registers the receiver for the branding-complete broadcast before starting the branding
     * tasks, so a completion that arrives right away still finds a listener. The step returns
     * false and waits for that broadcast. Once isBrandingSettingsLoadedDone is set, re-entry skips
     * the step.
     */
    private fun performLoadBrandingSettings(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.isBrandingSettingsLoadedDone) return true
        resetBrandingSettingsBroadcastReceiver()
        BroadcastManager.registerReceiver(
            appContext,
            getBrandingSettingsBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE",
        )
        val app = authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        app.performLoadingBrandingTasks(appContext)
        return false
    }

    /**
     * Creates a receiver only when the slot is empty. Because the step calls the reset method
     * first, each registration gets a receiver built from the current response and request rather
     * than one kept from an earlier attempt. This getter is synchronized on the object, like the
     * reset methods.
     */
    @Synchronized
    private fun getBrandingSettingsBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (brandingSettingsBroadcastReceiver == null) {
            brandingSettingsBroadcastReceiver = BrandingSettingsReceiver(data, loginRequest)
        }
        return brandingSettingsBroadcastReceiver!!
    }

    /**
     * Same register-then-start pattern as branding. It waits for the broadcast sent when the
     * hosting app's async login tasks complete, and passes at once after its loginState flag is
     * set.
     */
    private fun performMyChartRefAsyncLogin(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.isMyChartRefAsyncLoginDone) return true
        resetMyChartRefBroadcastReceiver()
        BroadcastManager.registerReceiver(
            appContext,
            getMyChartRefBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE",
        )
        val app = authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        app.performAsyncLoginTasks(appContext)
        return false
    }

    /**
     * Lazily builds the receiver for the async-task broadcast. The step resets the slot before
     * calling this, so the receiver always holds the current response.
     */
    @Synchronized
    private fun getMyChartRefBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (mychartRefBroadcastReceiver == null) {
            mychartRefBroadcastReceiver = MyChartRefReceiver(data, loginRequest)
        }
        return mychartRefBroadcastReceiver!!
    }

    /**
     * Disabled and NotRequired pass. Unknown passes only when allowed destinations are listed;
     * otherwise the login ends with GENERIC_ERROR. Any other status passes once
     * loginState.twoFactorSuccessful is set. Until then the step starts the workflow, in
     * enrollment mode only for EnrollmentRequired, and returns false.
     */
    private fun performTwoFactor(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        when (response.loginData.twoFactorStatus) {
            TwoFactorAuthenticationStatus.Disabled, TwoFactorAuthenticationStatus.NotRequired -> return true
            TwoFactorAuthenticationStatus.Unknown -> {
                // For example, Unknown with destinations null or "" ends the login, while Unknown
                // with a non-empty list goes on without any challenge.
                if (response.loginData.twoFactorAllowedDestinations.isNullOrEmpty()) {
                    handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                } else {
                    return true
                }
            }
            else -> {
                if (response.loginState.twoFactorSuccessful) {
                    return true
                }
                if (response.loginData.twoFactorStatus ==
                    TwoFactorAuthenticationStatus.EnrollmentRequired
                ) {
                    beginTwoFactorWorkflow(response, true, loginRequest)
                } else {
                    beginTwoFactorWorkflow(response, false, loginRequest)
                }
            }
        }
        return false
    }

    /**
     * Builds the intent for the two-factor activity and launches it. A missing authentication API,
     * application API or user context each end the login with GENERIC_ERROR. For enrollment, or
     * when the server has the 2022 TWO_FACTOR_INFO_FOR_LOGIN feature, the two-factor information
     * is fetched from the server first. Otherwise it is assembled from the login response.
     */
    private fun beginTwoFactorWorkflow(
        response: AuthenticateResponse,
        needsEnrollment: Boolean,
        request: IAuthenticationComponentAPI.LoginRequest,
    ) {
        val authComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Authentication,
            IAuthenticationComponentAPI::class.java,
        ) ?: run { handleError(LoginResultCode.GENERIC_ERROR, request); return }
        val appComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java,
        ) ?: run { handleError(LoginResultCode.GENERIC_ERROR, request); return }
        val userContext = appComponentAPI.getUserContext() ?: run { handleError(LoginResultCode.GENERIC_ERROR, request); return }
        val context = appContext
        val consolidatedLoginFeature =
            response.userData.available2022Features.contains(EpicServicesAvailable2022.TWO_FACTOR_INFO_FOR_LOGIN)
        if (needsEnrollment || consolidatedLoginFeature) {
            authComponentAPI.loadTwoFactorInformation(
                userContext,
                { twoFactorInfo ->
                    val intent = if (needsEnrollment) {
                        authComponentAPI.getIntentForTwoFactorEnrollment(context, userContext, twoFactorInfo)
                    } else {
                        authComponentAPI.getIntentForTwoFactorAuthentication(context, userContext, twoFactorInfo)
                    }
                    launchActivityForTwoFactorWorkflow(response, intent, request)
                    null
                },
                { ex ->
                    handleError(LoginResultCode.WEBSERVICE_ERROR, request)
                    null
                },
            )
        } else {
            // Destinations arrive as one comma-separated string: "a,b" gives two entries, and null
            // gives an empty array.
            val allowedDestinations = response.loginData.twoFactorAllowedDestinations
                ?.split(",")?.toTypedArray() ?: emptyArray()
            // Trusted devices are offered only when the server allows them and the password is not
            // expired beyond in-app change. For example, allowTrustedDevices true with
            // PasswordExpired and no PASSWORD_SERVICES gives false.
            val includeTrustedDevices =
                response.loginData.allowTrustedDevices && !shouldHandleExpiredPassword(response)
            val twoFactorInfo = TwoFactorInformation(
                allowedDestinations,
                includeTrustedDevices,
                response.loginData.maskedEmail,
                response.loginData.maskedPhone,
            )

            val intent: Intent = authComponentAPI.getIntentForTwoFactorAuthentication(context, userContext, twoFactorInfo)
            launchActivityForTwoFactorWorkflow(response, intent, request)
        }
    }

    /**
     * Registers the receiver for the two-factor completion broadcast, then starts the activity.
     * Assigning flags replaces any flags already on the intent. FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from the application context, not from an activity.
     */
    private fun launchActivityForTwoFactorWorkflow(
        data: AuthenticateResponse,
        intent: Intent,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ) {
        resetTwoFactorAuthenticationBroadcastReceiver()
        BroadcastManager.registerReceiver(
            appContext,
            getTwoFactorAuthenticationBroadcastReceiver(data, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE",
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        appContext.startActivity(intent)
    }

    /**
     * True only for an expired password that cannot be changed in the app.
     */
    private fun shouldHandleExpiredPassword(response: AuthenticateResponse): Boolean {
        return response.loginStatus == LoginStatus.PasswordExpired &&
            !canHandleExpiredPassword(response)
    }

    @Synchronized
    private fun getTwoFactorAuthenticationBroadcastReceiver(
        data: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): BroadcastReceiver {
        if (twoFactorAuthenticationBroadcastReceiver == null) {
            twoFactorAuthenticationBroadcastReceiver = TwoFactorAuthenticationReceiver(data,
                loginRequest)
        }
        return twoFactorAuthenticationBroadcastReceiver!!
    }

    /**
     * Applies only when the password has expired and can be changed in the app; every other case
     * passes. It opens the change-password activity and waits on the password-change broadcast,
     * and passes on re-entry once passwordExpiredSuccessful is set. A missing hosting API or
     * activity intent ends the login with GENERIC_ERROR.
     */
    private fun performPasswordExpired(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        if (response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            if (response.loginState.passwordExpiredSuccessful) return true
            val intent = authHostingApi?.getPasswordChangeExpireActivity(appContext)
                ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            resetPasswordExpiredBroadcastReceiver()
            BroadcastManager.registerReceiver(
                appContext,
                getPasswordChangeBroadcastReceiver(response, loginRequest),
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE",
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
            return false
        }
        return true
    }

    @Synchronized
    private fun getPasswordChangeBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (passwordChangeBroadcastReceiver == null) {
            passwordChangeBroadcastReceiver = PasswordChangeReceiver(data, loginRequest)
        }
        return passwordChangeBroadcastReceiver!!
    }

    /**
     * Runs once per response, because the flag is set before any work and a re-entry after the
     * fetch goes straight on. For a patient user, the user data is converted into a patient object
     * and added to patientData. With ProxyAccess enabled, the step fetches further accesses and
     * returns false. Otherwise the hosting app is told of the current list and the chain goes on.
     */
    private fun getInitialPatientAccess(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        if (response.loginState.isGetPatientAccessDone) return true
        response.loginState.isGetPatientAccessDone = true

        val userData = response.userData
        if (userData.isPatient) {
            val patientData = userData.patientData
            // Round trip through a JSON tree: a Gson instance set up for the user data's runtime
            // class reads the user's fields into a patient object.
            val gson = GsonUtil.getTypeGson(userData.javaClass)
            patientData.add(gson.fromJson(gson.toJsonTree(userData), MyChartPatient::class.java))
        }

        val featureEnabled = userData.featureInformation.featureEnabled("ProxyAccess")
        if (featureEnabled) {
            val userContext = ComponentAPIProvider.getComponentAPI(
                ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java,
            )?.getUserContext()
            val refEnabled = myChartRefComponentApi?.shouldUseDynamicPatientAccessList(appContext) ?: false
            // Remote proxy follow-up needs all three of these: the 2024 REMOTE_PROXY_ACCESS
            // feature, the follow-up flag from the server, and the ref component agreeing to a
            // dynamic access list. That last one counts as false when the ref component is
            // missing.
            val remoteProxyFollowup = (userData.available2024Features.contains(EpicServicesAvailable2024.REMOTE_PROXY_ACCESS) && response.loginData.remoteProxyFollowUpRequired && refEnabled)
            GeneratedLoginWebServiceAPI.getApi().getPatientAccesses(userContext, true, remoteProxyFollowup)
                .onSuccess {
                    // A null result adds nothing. The hosting app still hears about the list, and
                    // the chain restarts, where this step now returns true.
                    userData.patientData.addAll(it.orEmpty())
                    authHostingApi?.onPatientsLoaded(userData.patientData)
                    completeFullLogin(response, loginRequest)
                }
                .onFailure {
                    handleError(LoginResultCode.WEBSERVICE_ERROR, loginRequest)
                }.run()
            return false
        } else {
            authHostingApi?.onPatientsLoaded(userData.patientData)
        }
        return true
    }

    /**
     * Runs once per response and stops the chain only when the organization context or its
     * organization is missing. When proxy access holds and remote follow-up is due, it asks the
     * authentication component for full feature access and does not wait for the answer.
     */
    private fun getFullPatientAccess(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        if (response.loginState.fullPatientAccessDone) return true
        response.loginState.fullPatientAccessDone = true

        // Check if proxy access is enabled
        val featureEnabled = allTrueOrNull(response.userData.hasSecurityPoint("PROXYACCESS"))
        if (featureEnabled == null) return true

        val orgContext = ContextProvider.getInstance().organizationContext ?:
            return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        val org = orgContext.organization ?:
            return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        val refEnabled = myChartRefComponentApi?.shouldUseDynamicPatientAccessList(appContext) == true
        // This step uses the organization's REMOTE_PROXY_ACCESS switch, not the server's 2024
        // feature list that getInitialPatientAccess uses.
        val remoteProxyFollowup = org.isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS) &&
            response.loginData.remoteProxyFollowUpRequired && refEnabled
        if (remoteProxyFollowup) {
            authenticationApi?.getFullFeatureAccessInformation(appContext, null)
        }
        return true
    }

    /**
     * Skipped when the server says DoNotShow, or once termsAndConditionsSuccessful is set.
     * Otherwise the step registers for the terms-complete broadcast, opens the organization terms
     * page with the entry's logo under the "LogoURL" extra, and returns false.
     */
    private fun performTermsAndConditions(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        if (response.serverData.showTerms == TermsStatus.DoNotShow) return true
        if (response.loginState.termsAndConditionsSuccessful) return true

        val component = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Onboarding,
            IOnboardingComponentAPI::class.java,
        ) ?: run {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            return false
        }

        val entry = loginRequest.entry
        val intent = component.getOrgTermsConditionsActivityIntent(appContext)
        intent.putExtra("LogoURL", entry.logoUrl)

        resetTermsAndConditionsBroadcastReceiver()
        BroadcastManager.registerReceiver(
            appContext,
            getTermsAndConditionsBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE",
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        appContext.startActivity(intent)
        return false
    }

    @Synchronized
    private fun getTermsAndConditionsBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (termsAndConditionsBroadcastReceiver == null) {
            termsAndConditionsBroadcastReceiver = TermsAndConditionsReceiver(data, loginRequest)
        }
        return termsAndConditionsBroadcastReceiver!!
    }

    /**
     * Opens the secondary login setup page and waits on its broadcast. The step returns true and
     * the chain goes on in these cases: setup already succeeded, the server lacks the feature,
     * another username is saved, or no method is available. A missing ref component counts as no
     * other saved username and no methods, so no page opens.
     */
    private fun performSecondaryLoginSetup(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        var requestSuccessful = true

        // Setup is offered only when the server has the 2019 HomePage feature. It also needs no
        // other saved username and a secondary login method, matching populateOnboardingWorkflow.
        if (response.userData.available2019Features.contains(EpicServicesAvailable2019.HomePage) &&
            !response.loginState.secondaryLoginSetupSuccessful
        ) {
            val hasDifferentSavedUsername = myChartRefComponentApi?.hasDifferentSavedUsername() ?: false
            if (!hasDifferentSavedUsername) {
                // The fallback is typed emptyList<Any>() so both branches fit one variable; only
                // emptiness is checked.
                val secondaryLoginMethods = myChartRefComponentApi?.getAvailableSecondaryLoginMethods(appContext) ?: emptyList<Any>()
                if (!secondaryLoginMethods.isNullOrEmpty()) {
                    val intent = ComponentAPIProvider.getComponentAPI(
                        ComponentAPIKey.Onboarding,
                        IOnboardingComponentAPI::class.java,
                    )?.getSecondaryLoginSetupActivityIntent(appContext) ?: run {
                        handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                        return false
                    }
                    resetSecondaryLoginSetupBroadcastReceiver()
                    BroadcastManager.registerReceiver(
                        appContext,
                        getSecondaryLoginSetupBroadcastReceiver(response, loginRequest),
                        "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE",
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    appContext.startActivity(intent)
                    requestSuccessful = false // Can't proceed until secondary login setup is complete
                }
            }
        }
        return requestSuccessful
    }

    @Synchronized
    private fun getSecondaryLoginSetupBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (secondaryLoginSetupBroadcastReceiver == null) {
            secondaryLoginSetupBroadcastReceiver = SecondaryLoginSetupReceiver(data, loginRequest)
        }
        return secondaryLoginSetupBroadcastReceiver!!
    }

    /**
     * Opens the push notification setup page unless pushNotificationSetupSuccessful is already set
     * or the conditions below fail. When the page opens, the step returns false and waits for the
     * push-setup broadcast. A missing onboarding component or intent ends the login with
     * GENERIC_ERROR.
     */
    private fun performMMFCMPushNotificationSetup(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        var requestSuccessful = true
        if (!response.loginState.pushNotificationSetupSuccessful) {
            val componentApi = ComponentAPIProvider.getComponentAPI(
                ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java,
            )
            // Runs when there is no application API or the app is self-submitted, and the user
            // has not seen the notifications onboarding. A missing ref component counts as not
            // seen.
            if ((componentApi == null || componentApi.isSelfSubmittedApp()) &&
                myChartRefComponentApi?.hasUserViewedNotificationsOnboarding() != true
            ) {
                val intent = ComponentAPIProvider.getComponentAPI(
                    ComponentAPIKey.Onboarding,
                    IOnboardingComponentAPI::class.java,
                )?.getPushNotificationSetupActivityIntent(appContext) ?: run {
                    handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                    return false
                }
                resetPushNotificationSetupBroadcastReceiver()
                BroadcastManager.registerReceiver(
                    appContext,
                    getPushNotificationSetupBroadcastReceiver(response, loginRequest),
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE",
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                appContext.startActivity(intent)
                requestSuccessful = false // Can't proceed until push notifications setup is complete
            }
        }
        return requestSuccessful
    }

    @Synchronized
    private fun getPushNotificationSetupBroadcastReceiver(data: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        if (pushNotificationSetupBroadcastReceiver == null) {
            pushNotificationSetupBroadcastReceiver = PushNotificationSetupReceiver(data, loginRequest)
        }
        return pushNotificationSetupBroadcastReceiver!!
    }

    /**
     * Runs at most once per response, because the flag is set before any check. Only TOKEN logins
     * go on, and they also need an organization, a user context for its first user, and the
     * OIDC_FEDERATED_LOGOUT feature. Every path returns true, so the chain never waits for this
     * call.
     */
    private fun performOIDCFederatedLogoutUrlIfNeeded(
        data: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
    ): Boolean {
        if (data.loginState.oidcFederatedLogoutRequested) {
            return true
        }
        data.loginState.oidcFederatedLogoutRequested = true

        if (loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN) {
            return true
        }
        val orgContext = ContextProvider.getInstance().organizationContext ?: return true
        val organization = orgContext.organization ?: return true
        val context: UserContext = ContextProvider.getInstance().getUserContext(
            orgContext.organization,
            orgContext.users?.firstOrNull(),
        ) ?: return true

        if (!organization.isFeatureAvailable(SupportedFeature.OIDC_FEDERATED_LOGOUT)) {
            return true
        }
        GeneratedLoginWebServiceAPI.getApi().getFederatedOIDCLogout(context).onSuccess {
            // A non-empty mobileLogoutUrl from the server becomes the override external logout
            // URL. An empty or null value leaves the current setting as it is.
            val overrideWebLogoutUrl = StringUtils.nullIfEmpty(it.mobileLogoutUrl)
            overrideWebLogoutUrl?.also { url -> SamlSessionManager.setOverrideExternalLogoutUrl(url) }
        }.run()
        return true
    }

    /**
     * Stops the inactivity timer, sends a LOGIN_ERROR event carrying the result code, and clears
     * alreadyLoggingIn.
     * It returns false so a chain step can end with return handleError(...).
     */
    internal fun handleError(
        code: LoginResultCode,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        reportableIssue: ReportableIssue? = null,
    ): Boolean {
        applicationApi?.stopInactivityTimer()

        sendLoginEvent(
            LoginEventCode.LOGIN_ERROR,
            mapOf(
                LOGIN_RESULT_CODE_KEY to code.value,
            ),
            loginRequest,
            reportableIssue,
            null,
        )
        alreadyLoggingIn = false
        return false
    }

    /**
     * Every event carries the event code, the org id, and whether the auth type is TOKEN or
     * OAUTH_TOKEN. Result codes, a reportable issue and a deep link are added only when given. For
     * example, an error from a PASSWORD login carries event code 2, the result code, the org id
     * and false for the token flag. The intent becomes LoginFragment's pending event and is then
     * broadcast.
     */
    private fun sendLoginEvent(
        code: LoginEventCode,
        extras: Map<String, Int>?,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        reportableIssue: ReportableIssue?,
        deepLink: IDeepLink?,
    ) {
        val loginIntent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")
        val extrasMap = mutableMapOf<String, Serializable>(
            LOGIN_EVENT_CODE_KEY to code.value,
            LOGIN_ORG_ID_KEY to loginRequest.entry.orgId,
            LOGIN_IS_TOKEN_KEY to (loginRequest.authType ==
                IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN ||
                loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN),
        )
        if (extras != null) {
            extrasMap.putAll(extras)
        }
        if (reportableIssue != null) {
            extrasMap[LOGIN_REPORTABLE_ISSUE_KEY] = reportableIssue
        }
        if (deepLink != null) {
            extrasMap[LOGIN_DEEP_LINK_KEY] = deepLink
        }
        // Each value goes through the Serializable overload of putExtra, because the map is typed
        // to Serializable.
        for (extra in extrasMap) {
            loginIntent.putExtra(extra.key, extra.value)
        }

        LoginFragment.setPendingLoginEvent(loginIntent)
        BroadcastManager.sendBroadcast(appContext, loginIntent)
    }

    /**
     * A null intent and a missing extra both give UNKNOWN.
     */
    @JvmStatic
    fun getEventCode(loginEventIntent: Intent?) = LoginEventCode.fromInt(
        loginEventIntent?.getIntExtra(LOGIN_EVENT_CODE_KEY, LoginEventCode.UNKNOWN.value) ?: LoginEventCode.UNKNOWN.value,
    )

    /**
     * START_LOGIN and LOGIN_SUCCESS events carry no result code, so reading one falls back to
     * LoginResultCode.UNKNOWN's value.
     */
    @JvmStatic
    fun getResultCode(loginEventIntent: Intent?) = LoginResultCode.fromInt(
        loginEventIntent?.getIntExtra(LOGIN_RESULT_CODE_KEY, LoginResultCode.UNKNOWN.value) ?: LoginResultCode.UNKNOWN.value,
    )

    @JvmStatic
    fun getOrgId(loginEventIntent: Intent?): String? = loginEventIntent?.getStringExtra(LOGIN_ORG_ID_KEY)

    /**
     * Unlike the other readers, this one takes a non-null intent. It returns false when the extra
     * is absent.
     */
    @JvmStatic
    fun isTokenAuthEvent(loginEventIntent: Intent) = loginEventIntent.getBooleanExtra(LOGIN_IS_TOKEN_KEY, false)

    /**
     * Only LOGIN_SUCCESS events can carry a link, so other events give null.
     */
    @JvmStatic
    fun getDeepLink(loginEventIntent: Intent?): IDeepLink? = loginEventIntent?.getSerializableExtraCompat(LOGIN_DEEP_LINK_KEY, IDeepLink::class.java)

    /**
     * Fills in a missing name or icon for a login menu feature according to its URI type, changing
     * the given feature in place; the object returned is always the one passed in. The feature is
     * left alone when it already has both, or when its URI is null or empty. Phone and SMS, Mail
     * and FAQ get their own defaults. Every other type, null included, only gets the fallback
     * question-mark icon.
     */
    @JvmStatic
    fun populateMissingInfo(context: Context, feature: LoginFeature): LoginFeature {
        var updatedFeature = feature
        val needName = StringUtils.isNullOrEmpty(feature.name)
        // The icon counts as missing only when the feature resolves no icon for this context and
        // also has no icon data source set.
        val needIcon = feature.getIcon(context) == null && feature.icon == null
        if (!needName && !needIcon) {
            return updatedFeature // Nothing to populate
        }

        val uri = feature.uri
        if (StringUtils.isNullOrEmpty(uri)) {
            // Can't populate info, nothing is given.
            return feature
        }

        when (feature.appUriType) {
            AppUriType.Phone, AppUriType.SMS -> {
                updatedFeature = populateMissingInfoForPhone(context, updatedFeature)
            }

            AppUriType.Mail -> {
                updatedFeature = populateMissingInfoForMail(context, updatedFeature)
            }

            AppUriType.FAQ -> {
                updatedFeature = populateMissingInfoForFAQ(context, updatedFeature)
            }

            null -> {
                updatedFeature = populateMissingIcon(context, updatedFeature)
            }

            else -> {
                updatedFeature = populateMissingIcon(context, updatedFeature)
            }
        }
        return updatedFeature
    }

    /**
     * An empty name becomes the localized FAQ string, and the fallback icon is then added if no
     * icon exists.
     */
    @JvmStatic
    fun populateMissingInfoForFAQ(context: Context, feature: LoginFeature): LoginFeature {
        var updatedFeature = feature

        if (StringUtils.isNullOrEmpty(updatedFeature.name)) {
            updatedFeature.name = context.resources.getString(R.string.wp_login_faqs)
        }

        updatedFeature = populateMissingIcon(context, updatedFeature)
        return updatedFeature
    }

    /**
     * When there is a context and no icon, the email icon is set. An empty name becomes
     * nativeAppUriTarget. A null context leaves the icon untouched.
     */
    @JvmStatic
    fun populateMissingInfoForMail(context: Context?, feature: LoginFeature): LoginFeature {
        var updatedFeature = feature
        if (context != null && updatedFeature.getIcon(context) == null && updatedFeature.icon == null) {
            updatedFeature.icon = LocalImageDataSource(
                context,
                R.drawable.wp_email_delivery_method_icon,
            )
        }

        if (StringUtils.isNullOrEmpty(updatedFeature.name)) {
            updatedFeature.name = updatedFeature.nativeAppUriTarget
        }
        updatedFeature = populateMissingIcon(context, updatedFeature)
        return updatedFeature
    }

    @JvmStatic
    fun populateMissingInfoForPhone(context: Context?, feature: LoginFeature): LoginFeature {
        var updatedFeature = feature
        if (context != null && updatedFeature.getIcon(context) == null && updatedFeature.icon == null) {
            val phoneUri = updatedFeature.uri

            // Any URI containing the lowercase text "sms" gets the SMS icon; every other URI gets
            // the call icon.
            updatedFeature.icon = if (phoneUri.contains("sms")) {
                LocalImageDataSource(context, R.drawable.wp_sms_delivery_method_icon)
            } else {
                LocalImageDataSource(context, R.drawable.wp_icon_call)
            }
        }

        if (StringUtils.isNullOrEmpty(updatedFeature.name)) {
            updatedFeature.name = updatedFeature.nativeAppUriTarget
        }
        updatedFeature = populateMissingIcon(context, updatedFeature)
        return updatedFeature
    }

    /**
     * Fallback icon: the question-mark drawable, tinted white through DrawableCompat before it is
     * stored on the feature. Does nothing without a context or when an icon already exists.
     */
    private fun populateMissingIcon(context: Context?, feature: LoginFeature): LoginFeature {
        var updatedFeature = feature
        if (context != null && updatedFeature.getIcon(context) == null && updatedFeature.icon == null) {
            val localImageDataSource = LocalImageDataSource(
                context,
                R.drawable.wp_circle_with_question_mark,
            )
            DrawableCompat.setTint(localImageDataSource.get(), Color.WHITE)
            updatedFeature.icon = localImageDataSource
        }
        return updatedFeature
    }

    /**
     * Returns the organization id saved by the last successful login. Returns null when the
     * context is null or nothing has been saved.
     */
    @JvmStatic
    fun getLastLoginOrg(context: Context?): String? {
        var lastLoginOrgId: String? = null
        if (context != null) {
            val prefs = context.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE)
            if (prefs != null) {
                lastLoginOrgId = prefs.getString(LOGIN_LAST_ORG_KEY, null)
            }
        }
        return lastLoginOrgId
    }

    /**
     * Called only after handleLoginCompleted succeeds. Stores the current organization's
     * identifier, with commit writing synchronously; the lint suppression covers commit. Skipped
     * when there is no organization or no context.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveLastLoginOrg(context: Context?) {
        val organization = ContextProvider.getInstance().organizationContext?.organization ?: return
        val prefs = context?.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE) ?: return
        val editor = prefs.edit()
        editor.putString(LOGIN_LAST_ORG_KEY, organization.getIdentifier())
        editor.commit()
    }

    /**
     * A missing application API counts as not expired, so the check returns SUCCESS.
     */
    private fun canPerformLogin(): LoginResultCode {
        val appComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java,
        )
        // An expired app blocks login with EXPIRED_TEST_LIBRARY before any request is made.
        if (appComponentAPI?.isAppExpired == true) {
            return LoginResultCode.EXPIRED_TEST_LIBRARY
        }
        return LoginResultCode.SUCCESS
    }

    /**
     * Unregisters the two-factor receiver and empties its slot, so the next getter call builds a
     * receiver for the new response. An empty slot means nothing to do.
     */
    @Synchronized
    private fun resetTwoFactorAuthenticationBroadcastReceiver() {
        if (twoFactorAuthenticationBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(
                appContext,
                twoFactorAuthenticationBroadcastReceiver,
            )
            twoFactorAuthenticationBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun resetSecondaryLoginSetupBroadcastReceiver() {
        if (secondaryLoginSetupBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, secondaryLoginSetupBroadcastReceiver)
            secondaryLoginSetupBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun resetPushNotificationSetupBroadcastReceiver() {
        if (pushNotificationSetupBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, pushNotificationSetupBroadcastReceiver)
            pushNotificationSetupBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun resetMyChartRefBroadcastReceiver() {
        if (mychartRefBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, mychartRefBroadcastReceiver)
            mychartRefBroadcastReceiver = null
        }
    }

    /**
     * Clears the passwordChangeBroadcastReceiver slot that performPasswordExpired registers.
     */
    @Synchronized
    private fun resetPasswordExpiredBroadcastReceiver() {
        if (passwordChangeBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, passwordChangeBroadcastReceiver)
            passwordChangeBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun resetBrandingSettingsBroadcastReceiver() {
        if (brandingSettingsBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, brandingSettingsBroadcastReceiver)
            brandingSettingsBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun resetTermsAndConditionsBroadcastReceiver() {
        if (termsAndConditionsBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(appContext, termsAndConditionsBroadcastReceiver)
            termsAndConditionsBroadcastReceiver = null
        }
    }
}
