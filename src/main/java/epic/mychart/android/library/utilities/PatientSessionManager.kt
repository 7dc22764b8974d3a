package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.allTrueOrNull
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import epic.mychart.android.library.alerts.AlertsManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.healthlinks.HealthLinksManager
import epic.mychart.android.library.prelogin.PreloginManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.SpringboardManager
import epic.mychart.android.library.timer.InactivityTimer
import epic.mychart.android.library.timer.TicketTimer
import epic.mychart.android.library.timer.Timer
import kotlinx.coroutines.launch

/**
 * Manages patient session lifecycle: completing login, storing patient data, refreshing patient
 * access, and ensuring web sessions are active.
 */
object PatientSessionManager {

    /**
     * Completes the login process after a successful authentication. Stores user and patient
     * data, configures the server and initializes dependent services.
     *
     * @param context Context
     * @param newAuthResponse The authentication response containing server data + user data
     * @param webServer The web server configuration (passed by caller)
     * @param authType The authentication flow type, used to determine whether the session is locked
     */
    @JvmStatic
    fun completeLogin(
        context: Context,
        newAuthResponse: AuthenticateResponse,
        webServer: WebServer,
        authType: AuthType
    ) {
        // Server settings are taken from the response before its user data is swapped out below.
        val serverData = newAuthResponse.serverData
        val deserializedUserData: MyChartUser = newAuthResponse.userData
        val wpUserGson = GsonUtil.getTypeGson(deserializedUserData.javaClass)
        val wpUserJson = wpUserGson.toJson(deserializedUserData)
        // A JSON round trip turns the MyChartUser into a WPUser. Fields carry over by their
        // serialized names, and the runtime class's Gson is used so subclass fields are written
        // too.
        val currentUser: WPUser = wpUserGson.fromJson(wpUserJson, WPUser::class.java)
        currentUser.patientData = (
            currentUser.patientData.map {
                // Each patient gets the same round trip, so the stored list holds only WPPatient
                // instances.
                val gson = GsonUtil.getTypeGson(it.javaClass)
                gson.fromJson(gson.toJson(it), WPPatient::class.java)
            }.toMutableList<MyChartPatient>()
        )
        // The response now holds the converted WPUser, so later readers of it see the same object
        // that is registered as current.
        newAuthResponse.userData = currentUser

        // Registered before the feature checks below, which go through WPUser.
        WPUser.setCurrentUser(currentUser)
        MyChartManager.setServerUrl(webServer.url)
        InlineEducationContextProvider.getInstance().setEducationContentSourceFlags(serverData.educationContentSourceFlags)
        MyChartManager.setOrganization(webServer)
        // Token logins mark the session locked. LoginStateHelper then refuses secondary login
        // unless login without password is enabled.
        currentUser.setSessionLocked(authType == AuthType.TOKEN)

        CustomStrings.loadDefinitions(webServer.orgId)

        if (!StringUtils.isNullOrWhiteSpace(serverData.serverPrimaryLocale)
            && currentUser.hasSecurityPoint("MOBILESERVERLOCALESETTINGS")
        ) {
            // The !! cannot fail because the check above ruled out null and blank.
            val serverLanguage = PELocale.fromLanguageTag(serverData.serverPrimaryLocale!!)

            webServer.setServerPrimaryLocale(serverLanguage)
        }

        val defaultLanguageTag = serverData.defaultLocale
        val userSelectableLanguageTags = serverData.allowedLocales
        // Locale settings apply only when a default tag, a non-empty allowed list and the security
        // point are all present.
        if (!StringUtils.isNullOrWhiteSpace(defaultLanguageTag) && !userSelectableLanguageTags.isNullOrEmpty()
            && currentUser.hasSecurityPoint("MOBILESERVERLOCALESETTINGS")
        ) {
            val defaultLanguage = PELocale.fromLanguageTag(defaultLanguageTag!!)
            val orderedUserSelectableLanguages =
                PELocale.fromLanguageTags(userSelectableLanguageTags)
            webServer.setLocaleSettings(context, defaultLanguage, orderedUserSelectableLanguages)
        } else {
            // Otherwise any earlier locale settings are cleared with nulls.
            webServer.setLocaleSettings(context, null, null)
        }
        // Runs after setLocaleSettings so the app locale reflects the values just stored.
        LocaleUtil.updateAppLocale(context)

        webServer.setUsingBluetoothBeacons(serverData.isUsingBluetoothBeacons)
        webServer.setFinlandEnv(serverData.isFinlandEnv)
        webServer.setShowNonProductionWarning(serverData.showNonProductionWarning)
        webServer.setRequiresCopyrightLink(serverData.requiresCopyrightLink)
        MyChartManager.setRedirectToHomeUrl(currentUser.homeUrl)

        Timer.setDeviceTimeout(serverData.deviceTimeout)
        TicketTimer.setTicketTimeout(serverData.ticketTimeout)

        SpringboardManager.onLogin()
        AlertsManager.getInstance().onLogin()

        FileUtil.cleanUpCacheFiles(context)
        FileUtil.cleanUpTempFiles(context)
        // The allowed hosts are passed as a new ArrayList built from the server list.
        webServer.setAllowedHosts(ArrayList(serverData.allowedHosts))

        // Server before user, then refresh, so the refresh sees both.
        PreloginManager.setUpServer(context, webServer)
        PreloginManager.setUpUser(webServer, currentUser)
        PreloginManager.refresh()

        // Load affiliate branding when the server supports it.
        if (WPUser.hasFeature(EpicServicesAvailable2019.H2GAffiliateBranding)) {
            PreloginManager.loadAffiliateBranding()
        }

        HealthLinksManager.initialize(context, CustomStrings.getAppName(), MyChartManager.getUrlForWebServices())

        // The session times out after the server's timeouts set above; the web session starts now.
        InactivityTimer.start(context)
        WPUser.userContext?.let {
            WebSessionManager.updateCurrentSession(context, it, WPUser.activePatientContext)
        }
    }

    /**
     * Converts the given patients to [WPPatient] objects and stores them for the current user.
     *
     * @param patients The updated list of patients to store
     */
    @JvmStatic
    fun updatePatients(patients: List<MyChartPatient>) {
        val wpPatients = patients.map {
            val gson = GsonUtil.getTypeGson(it.javaClass)
            gson.fromJson(gson.toJson(it), WPPatient::class.java)
        }
        storePatientData(wpPatients)
    }

    /**
     * Rebuilds the current user's patient list from the active patient and the given patients.
     * If the current user's patient list has changed, broadcast the update.
     * Does nothing when the server and the MyChart app handle patient access updates themselves.
     *
     * @param patients The list of patients to loop through
     * @param context The context
     */
    @JvmStatic
    fun refreshPatientAccess(
        patients: List<MyChartPatient>,
        context: Context
    ) {
        // Single-element array so the flag can be passed as allTrueOrNull's vararg.
        val access = BooleanArray(1)
        access[0] = WPUser.hasFeature(EpicServicesAvailable2024.PATIENT_ACCESS_UPDATES)
                && myChartRefComponentApi?.isPatientAccessUpdatesEnabled(context) == true

        // Returns early when allTrueOrNull yields a value, which the KDoc ties to both the server
        // feature and the MyChart app setting being on.
        allTrueOrNull(*access)?.let { return }

        // Does nothing when no user is logged in.
        WPUser.currentUserOrNull?.let { currentUser ->
            val updatedPatients = mutableListOf<WPPatient>()
            // The active patient, if it is a WPPatient and not among the given patients, goes
            // first, and the given patients follow in their own order.
            val activePatient = currentUser.patient
            if (activePatient is WPPatient && patients.none { it.identifier == activePatient.identifier }) {
                updatedPatients.add(activePatient)
            }
            updatedPatients.addAll(patients.map {
                val gson = GsonUtil.getTypeGson(it.javaClass)
                gson.fromJson(gson.toJson(it), WPPatient::class.java)
            })
            // Read before storePatientData replaces the list, so the comparison sees the prior
            // state.
            val preUpdatePatients = currentUser.patientList
            storePatientData(updatedPatients)

            if (context.updateAccessesAndBroadcast(
                    preUpdatePatients,
                    updatedPatients
                )
            ) {
                // Patient access changed; make sure the web session is up to date.
                ProcessLifecycleOwner.get().lifecycleScope.launch {
                    ensureWebSession(context)
                }
            }
        }
    }

    // --- Private helpers ---

    private fun storePatientData(patients: List<WPPatient>) {
        // Does nothing without a current user. Both the user and ContextProvider get the same
        // list.
        WPUser.currentUserOrNull?.let { currentUser ->
            currentUser.patientData = patients.toMutableList<MyChartPatient>()
            ContextProvider.getInstance().updateContexts(
                WebServer.currentServer,
                WPUser.currentUserOrNull,
                patients
            )
        }
    }

    /**
     * Sends PatientAccessUpdated and PersonalPreferencesUpdated notifications given
     * changes to the patient access list for this account.
     *
     * @receiver The context from which notifications are sent
     * @param beforePatients Patient list before the account update
     * @param afterPatients Patient list after the account update
     * @return true if update is relevant, false if update is irrelevant
     */
    private fun Context.updateAccessesAndBroadcast(
        beforePatients: List<WPPatient>,
        afterPatients: List<WPPatient>
    ): Boolean {
        // Two empty lists count as no change, so nothing is broadcast.
        if (beforePatients.isEmpty() && afterPatients.isEmpty()) {
            return false
        }

        var didWPAccessesChange = false
        var didAnyPersonalPreferencesChange = false
        // A size change counts as both an access change and a preference change.
        if (beforePatients.size != afterPatients.size) {
            didWPAccessesChange = true
            didAnyPersonalPreferencesChange = true
        } else {
            // Patients are compared by position, so a reorder counts as a change. For example,
            // [A,B] against [B,A] sets both flags.
            beforePatients.forEachIndexed { i, beforePatient ->
                val afterPatient = afterPatients[i]
                if (beforePatient.identifier != afterPatient.identifier) {
                    didWPAccessesChange = true
                    didAnyPersonalPreferencesChange = true
                } else { //patient access ids the same
                    // A feature status change alone triggers only the access broadcast.
                    if (beforePatient.getFeatureStatus(true) != afterPatient.getFeatureStatus(true)) {
                        didWPAccessesChange = true
                    }
                    if (beforePatient.nickname != afterPatient.nickname) {
                        didAnyPersonalPreferencesChange = true
                    }
                    if (beforePatient.fullname != afterPatient.fullname) {
                        didAnyPersonalPreferencesChange = true
                    }
                }
            }

        }

        // The access broadcast is sent whenever either flag is set, and the preferences broadcast
        // only for name or nickname changes.
        if (didWPAccessesChange || didAnyPersonalPreferencesChange) {
            BroadcastManager.sendBroadcast(this, Intent("patientAccessesUpdated"))
            if (didAnyPersonalPreferencesChange) {
                BroadcastManager.sendBroadcast(
                    this,
                    Intent("com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED")
                )
            }
        }

        return didWPAccessesChange || didAnyPersonalPreferencesChange
    }

    /**
     * Ensures a web session is loaded if one doesn't exist.
     * Skipped while the active patient's features are loading or have failed to load.
     */
    private suspend fun ensureWebSession(context: Context) {
        // With no active patient, the status is null and falls through to the else branch, so
        // loading proceeds.
        val activePatient = WPUser.activePatientContext?.patient
        when (activePatient?.featureLoadStatus) {
            IAuthenticationComponentAPI.FeatureLoadStatus.LOADING -> {
                // feature load in progress, nothing to do
                return
            }
            IAuthenticationComponentAPI.FeatureLoadStatus.FAILED -> {
                // feature load failed, nothing to do
                return
            }
            else -> {}
        }

        // A session is loaded only when webSessionIsReady reports false.
        val shouldLoad = !WebSessionManager.webSessionIsReady()
        if (shouldLoad) {
            // Skipped when there is no current user context.
            WPUser.userContext?.let {
                WebSessionManager.updateCurrentSession(context, it, WPUser.activePatientContext)
            }
        }
    }
}
