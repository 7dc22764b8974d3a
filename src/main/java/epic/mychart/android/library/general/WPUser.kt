package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.login.models.IFeatureBit
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener
import epic.mychart.android.library.api.interfaces.IWPUser
import epic.mychart.android.library.healthlinks.ExternalAccountInfo
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.InactivityTimer
import epic.mychart.android.library.timer.TimerManager
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.webapp.WebAppConfig
import epic.mychart.android.library.webapp.WebAppLauncher

/**
 * WebPatient implementation of [MyChartUser], which implements the public [IWPUser] interface
 */
class WPUser : MyChartUser(), IWPUser {
    /**
     * Holds the single process-wide current user. setCurrentUser replaces it and nothing else sets
     * it.
     */
    companion object UserCompanion {
        /**
         * Instance for the current user of WebPatient, if any
         */
         private var currentUser: WPUser? = null

        /**
         * Returns the overall authentication status of the current user.
         *
         * @return The current user's authentication status (not authenticated, limited authentication,
         * or fully authenticated).
         */
        @JvmStatic
        val authenticationStatus: WPAPIAuthenticationStatus
            get() {
                // A timed-out session counts as NOT_AUTHENTICATED even while a user is still set.
                // Without the fullyAuthenticated flag, a user only gets LIMITED_AUTHENTICATION.
                return if (this.currentUserOrNull != null && !InactivityTimer.isTimedOut()) {
                    if (this.currentUserOrNull?.isFullyAuthenticated == true) {
                        WPAPIAuthenticationStatus.FULLY_AUTHENTICATED
                    } else {
                        WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION
                    }
                } else {
                    WPAPIAuthenticationStatus.NOT_AUTHENTICATED
                }
            }

        /**
         * Whether or not web apps may be used
         * @param inTestMode whether the check is made in test mode
         * @return true if this user can access WebApps
         */
        @JvmStatic
        fun isWebAppAllowed(inTestMode: Boolean): Boolean {
            return WebAppConfig.isWebAppAllowed(inTestMode)
        }

        /**
         * Sets the current user
         * @param user WPUser to set as current user
         */
        @JvmStatic
        fun setCurrentUser(user: WPUser?) {
            currentUser = user
        }

        /**
         * Indicates whether or not the given [WPUser] has the specified security point.
         * @param securityPoint The security point.
         * @return Whether or not the given [WPUser] has the specified security point.
         */
        @JvmStatic
        fun hasUserSecurityPointFor(
            securityPoint: String?,
            wpUser: WPUser?,
        ): Boolean {
            // A null security point is checked as an empty string. A null user always yields
            // false.
            return wpUser?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Gets the current load status of the features of the current user's patient with the given account ID.
         * @return Feature load status, or Unknown if this patient can't be found.
         */
        @JvmStatic
        fun getFeatureStatusById(accountId: String): IAuthenticationComponentAPI.FeatureLoadStatus {
            // This must call getFeatureStatus(true). With false, it would call
            // getFeatureStatusById again and recurse without end. The result is UNKNOWN when there
            // is no user or no patient with this account id.
            return this.currentUserOrNull?.patientList
                ?.firstOrNull { it.accountId == accountId }
                ?.getFeatureStatus(true)
                ?: IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
        }

        /**
         * Gets the current user of WebPatient.
         * @return The current user, if present.
         */
        @JvmStatic
        val currentUserOrNull: WPUser?
            get() {
                return currentUser
            }

        /**
         * Indicates whether or not the specified person has the specified security point.
         * @param securityPoint The security point in question.
         * @param person The person to check for the given security point.
         * @return True if the person has the given security point, false otherwise.
         */
        @JvmStatic
        fun hasPersonSecurityPointFor(
            securityPoint: String?,
            person: IWPPerson?,
        ): Boolean {
            // A person that is not an IPEPerson always yields false.
            return (person as? IPEPerson)?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Finds a person in the list of linked users by ID.
         * @param id The ID of the person to find, or the encrypted ID of the person to find.
         * @return The person with the given ID, if found.
         */
        @JvmStatic
        fun getPersonById(id: String?): IPEPerson? {
            // A null or empty id returns before the person list is scanned.
            if (StringUtils.isNullOrEmpty(id)) {
                return null
            }
            // Either the plain or the encrypted identifier may match, and the first person found
            // wins.
            return this.userContext?.personList?.firstOrNull {
                (id == it.identifier || id == it.encryptedIdentifier)
            }
        }

        /**
         * Gets the context for the current user's active patient
         * @return the patient context, or null if there is no active patient
         */
        @JvmStatic
        val activePatientContext: PatientContext?
            get() {
                val currentPatient = this.currentUserOrNull?.getActivePatient()
                if (currentPatient != null) {
                    return this.getPatientContextFor(currentPatient)
                }
                return null
            }

        /**
         * Gets the context for the current user
         * @return the user context
         */
        @JvmStatic
        val userContext: UserContext?
            get() {
                // A null current user is passed through to ContextProvider unchanged.
                return ContextProvider.getInstance().getUserContext(WebServer.currentServer, this.currentUserOrNull)
            }

        /**
         * Gets the context for the current user and the specified patient
         * @param patient the patient to retrieve the context for
         * @return the patient context
         */
        fun getPatientContextFor(patient: MyChartPatient): PatientContext? {
            val webserver = WebServer.currentServer
            return ContextProvider.getInstance().getPatientContext(webserver, this.currentUserOrNull, patient)
        }

        /**
         * Checks to see if this security point is available for the given patient.
         * @param securityPoint The security point to look for
         * @param patient the patient to check for the given security point.
         * @return true if the patient has the specified security point
         */
        @JvmStatic
        fun hasPatientSecurityPointFor(
            securityPoint: String?,
            patient: WPPatient?,
        ): Boolean {
            return patient?.hasSecurityPoint(securityPoint ?: "") ?: false
        }

        /**
         * Returns the active person, or a new [MyChartPerson] if there is none.
         *
         * @return The active [MyChartPerson]
         */
        @JvmStatic
        fun getActivePersonOrNew(): MyChartPerson {
            return this.activePerson ?: MyChartPerson()
        }

        /**
         * Get the context for a user's proxy, if any, from the provided index
         * @param patientIndex the index of the proxy for which to retrieve the context
         * @return the patient context, or null if not found
         */
        @JvmStatic
        fun getPatientContextAtIndex(patientIndex: Int): PatientContext? {
            // getPatientAt returns null for -1 or an index past the end, which gives a null
            // context.
            currentUserOrNull?.getPatientAt(patientIndex)?.let {
                return getPatientContextFor(it)
            }
            return null
        }

        /**
         * Retrieves the current user, or a new user if none is available
         * @return the current WPUser, or a new instance of a WPUser object if none is available
         */
        @JvmStatic
        val currentUserOrNew: WPUser
            get() {
                // The new WPUser is not stored as the current user, so changes made to it are not
                // kept.
                return this.currentUserOrNull ?: WPUser()
            }

        /**
         * Checks to see if this feature is available for the current user
         *
         * @param featureBit the feature to check
         * @return whether or not the feature is enabled for this user
         */
        @JvmStatic
        fun hasFeature(featureBit: IFeatureBit): Boolean {
            return MyChartPerson.featureAvailable(featureBit, this.currentUserOrNull)
        }

        /**
         * Retrieves the current active WPPatient in this session, or null if none is available
         * @return the current WPPatient, or null if none is available
         */
        @JvmStatic
        val activePatientOrNull: WPPatient?
            get() {
                return this.currentUserOrNull?.getActivePatient()
            }

        /**
         * Retrieves the current active WPPatient in this session, or a new WPPatient if none is available
         * @return the current WPPatient, or a new instance WPPatient if none is available
         */
        @JvmStatic
        val activePatientOrNew: WPPatient
            get() {
                // As with currentUserOrNew, the new WPPatient is not stored anywhere.
                return this.activePatientOrNull ?: WPPatient()
            }

        /**
         * Retrieves the current active person in this session -- the active patient if there is one, else the current user
         * @return the current MyChartPerson
         */
        @JvmStatic
        fun getCurrentPerson(): MyChartPerson? = activePerson

        @JvmStatic
        val activePerson: MyChartPerson?
            get() {
                // The active patient takes priority, and the user is returned only when no patient
                // is active.
                return this.activePatientOrNull ?: this.currentUserOrNull
            }

        /**
         * Retrieves the current index of the current proxy
         * @return the index of the proxy, or 0 if there is no current user
         */
        @JvmStatic
        val proxyIndexOrZero: Int
            get() {
                // This is 0 only when there is no user. A user that has never switched context
                // returns -1.
                return this.currentUserOrNull?.proxyIndex ?: 0
            }
    }

    private var fullyAuthenticated = false
    private var sessionLocked = false
    /**
     * -1 means no context has been chosen yet. getPatientAt and getActivePatient treat it as no
     * patient.
     */
    private var proxyIndex: Int = -1

    /**
     * Switch the current context of the app to another patientContext
     * @param context the Context in which to perform the switch
     * @param index the index of the patientContext in the accounts array; 0 for the main account holder
     */
    fun switchContext(context: Context?, index: Int) {
        // Uses the defaults, so the web app is launched and the switch is audit logged.
        switchToProxyContext(context, index)
    }

    /**
     * Switches the current context of the app to another proxy, if available
     * @param context the Context in which to perform the switch or null if caller does not want to specify one.
     * @param newProxyIndex the index of the new proxy
     * @param shouldLaunchActivity whether or not we should immediately launch the web app
     * @param suppressAuditLog whether or not to skip the audit log of the context switch
     */
    fun switchToProxyContext(context: Context?, newProxyIndex: Int, shouldLaunchActivity: Boolean = true, suppressAuditLog: Boolean = false) {
        // Switching to the index already active does nothing: no audit entries, no reset and no
        // relaunch.
        if (this.proxyIndex != newProxyIndex) {
            // If we were viewing a proxy, log that we are leaving that proxy's context.
            if (this.proxyIndex >= 0 && this.isProxying) { // proxyIndex is negative before any context has been set
                AuditLogger.log(
                    AuditEvent(
                        AuditUtil.LogType.ProxyExit,
                        AuditUtil.CommandActionType.Get,
                        "Leaving proxy context"
                    ), true
                )
            }
            // If we are now switching to a proxy context...
            val proxy = getPatientAt(newProxyIndex)
            if (proxy != null) {
                // ... log that we are switching to that proxy's context.
                if (!suppressAuditLog) {
                    // For example, account id 42 gives "Relationship_ID=42" for a relationship id
                    // and "WPR_ID=42" otherwise.
                    val accountTypeIdString =
                        if (proxy.accountIdType == IAuthenticationComponentAPI.IDType.REL_ID) "Relationship_ID=" else "WPR_ID="
                    val patientId = "$accountTypeIdString${proxy.accountId}"
                    AuditLogger.log(
                        AuditEvent(
                            AuditUtil.LogType.SwitchContext,
                            AuditUtil.CommandActionType.Get,
                            patientId,
                            true
                        ), true
                    )
                }
                // ... log that we are entering that proxy's context.
                if (proxy.isProxySubject()) {
                    AuditLogger.log(
                        AuditEvent(
                            AuditUtil.LogType.ProxyEnter,
                            AuditUtil.CommandActionType.Get,
                            "Entering proxy context"
                        ), true
                    )
                }
            }

            // Runs whenever the index changes, even when the new index has no patient, so a queued
            // exit entry is still sent.
            AuditLogger.flush() // Flush audit logs.

            // Switch the proxy info and reset sub-components
            this.proxyIndex = newProxyIndex

            val myChartNowComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartNow,
                IMyChartNowComponentAPI::class.java
            )
            // Per-context state from the previous patient is cleared before the new context is
            // used.
            myChartNowComponentApi?.resetMyChartNow()

            ExternalAccountInfo.reset()
            // Without a context the switch still takes effect, but nothing is launched.
            if (shouldLaunchActivity && context != null) {
                // Launch the portal.
                val currentUser = UserCompanion.currentUser
                // The launch reads the companion's current user, not this instance, to decide on
                // restricted access.
                if(currentUser?.isRestrictedToProxySubjectAccess() == true) {
                    WebAppLauncher.launchRestricted(context, proxyIndex)
                } else {
                    WebAppLauncher.launch(context, proxyIndex)
                }
            }
        }
    }

    /**
     * @see IWPUser.getPhoto
     */
    override fun getPhoto(context: Context?, retrieveFromBackend: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        return PersonAvatars.loadPersonBitmapWithListener(
            context,
            this,
            retrieveFromBackend,
            listener
        )
    }

    /**
     * Retrieve a [Bitmap] for this user
     * @param context the [Context] in which to retrieve the bitmap
     * @param retrieveFromBackend if the bitmap needs to be retrieved from the server (if not in cache)
     * @param listener the [IImageLoaderListener] for notification of updated photos, if wanted
     * @return A [Bitmap] for the user, or null
     */
    override fun getPhoto(context: Context?, retrieveFromBackend: Boolean, listener: IImageLoaderListener?): Bitmap? = PersonAvatars.loadPersonBitmap(context, this, retrieveFromBackend, listener)


    /**
     * Whether this user is fully authenticated
     */
    val isFullyAuthenticated: Boolean
        get() {
            return this.fullyAuthenticated
        }

    /**
     * Sets whether this user is fully authenticated
     */
    fun setFullyAuthenticated(isFullyAuthenticated: Boolean) {
        this.fullyAuthenticated = isFullyAuthenticated
    }

    /**
     * Whether a proxy is being viewed: the user is not a patient, or a patient after the first one is active
     */
    val isProxying: Boolean
        get() {
            // If the user is not a patient, every context is a proxy. Otherwise index 0 is their
            // own record. For example, isPatient with index 0 or -1 gives false, and with index 2
            // gives true.
            return !this.isPatient || this.proxyIndex > 0
        }

    /**
     * The timeout comes from the global InactivityTimer, not from state on this user.
     */
    override fun isTimeout(): Boolean {
        return InactivityTimer.isTimedOut()
    }

    val isSessionLocked: Boolean
        get() {
            return this.sessionLocked
        }

    fun setSessionLocked(isSessionLocked: Boolean) {
        this.sessionLocked = isSessionLocked
    }

    /**
     * Gets the specified [MyChartPatient] within the list of this user's linked patients, if present.
     * @param index Index of the [MyChartPatient] to get.
     * @return [MyChartPatient], if present.
     */
    fun getPatientAt(index: Int): WPPatient? {
        val patientData = this.patientData
        // -1, an empty list, or an index at or past the size returns null rather than throwing.
        if (index == -1 || patientData.isEmpty() || patientData.size <= index) {
            return null
        }
        // An element that is not a WPPatient also yields null.
        return patientData[index] as? WPPatient
    }

    /**
     * Gets the linked patient at the given index, or this user if there is none.
     */
    fun getPersonAt(index: Int): MyChartPerson {
        // Falls back to this user whenever getPatientAt finds no patient.
        return getPatientAt(index) ?: this
    }

    /**
     * Updates this user's token.
     *
     * @param token     The new token.
     * @param tokenType The type of token.
     *
     * @see MyChartPerson.setToken
     */
    override fun setToken(token: String, tokenType: TokenType) {
        super.setToken(token, tokenType)
        // Each new token restarts the session timer, so token refreshes keep the session alive.
        TimerManager.resetSessionTimer() // Reset session timeout
    }

    public override fun updatePhoto(image: Bitmap?) {
        super.updatePhoto(image)
        // Evicts this user's cached photo after the new image is stored, so the next load does not
        // return the old bitmap.
        ImageLoader.removeFromCache(PersonPhotoDataSource(this, null, null))
    }

    /**
     * Retrieves the user's linked patients, if any.
     * @return [List] of [WPPatient]s linked to this user.
     */
    val patientList: MutableList<WPPatient>
        get() = this.patientData as MutableList<WPPatient>

    /**
     * Gets the account identifier of this user.
     */
    override fun getAccountId(): String {
        return accountId
    }

    /**
     * Return background color of avatar: the patient's if this user has one, else this user's.
     *
     * @param context If color is a resource, we'll need to get it from resources and that requires a context.
     */
    override fun getColor(context: Context): Int {
        // A user with a patient record shows that record's avatar color, so both stay the same.
        return this.patient?.getColor(context) ?: PersonAvatars.getAvatarColor(
            context,
            this
        )
    }

    /**
     * Return avatar text color: the patient's if this user has one, else this user's.
     *
     * @param context If color is a resource, we'll need to get it from resources and that requires a context.
     * @return Avatar text color.
     */
    override fun getTextColor(context: Context): Int {
        return this.patient?.getTextColor(context) ?: PersonAvatars.getAvatarTextColor(
            context,
            this
        )
    }

    /**
     * Checks whether the given feature is enabled for this user's patient, or for this user
     * if the patient is not a [MyChartPatient].
     *
     * @param feature The feature to look for
     * @return true if the feature is enabled
     */
    override fun hasSecurityPoint(feature: String): Boolean {
        // Features are read from the patient record when it is a MyChartPatient, otherwise from
        // this user.
        return ((this.patient as? MyChartPatient) ?: this).featureInformation.featureEnabled(feature)
    }

    /**
     * Gets the feature load status of this [WPUser], as looked up among the current user's patients.
     *
     * @return Feature load status of this user.
     */
    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus {
        // This finds a status only if a patient in the current user's list has this user's account
        // id. Otherwise it is UNKNOWN.
        return UserCompanion.getFeatureStatusById(accountId)
    }

    /**
     * @return Whether the "user" is simply a proxy on another account; always false for a user.
     * See [MyChartUser.isProxySubject] (which this overrides)
     */
    override fun isProxySubject(): Boolean {
        return false
    }

    /**
     * Retrieve this user as a [WPUser]
     * @return the WPUser
     */
    override fun asUser(): WPUser {
        return this
    }

    /**
     * Retrieve this user as an [IWPPatient]
     * @return the IWPPatient, if available
     */
    override fun asPatient(): IWPPatient? {
        return this.patient as IWPPatient?
    }

    /**
     * Retrieves the patient corresponding to the active proxy account, if any
     * @return the active proxy account, if any
     */
    fun getActivePatient(): WPPatient? {
        // This is null until switchToProxyContext first sets proxyIndex from -1.
        return getPatientAt(this.proxyIndex)
    }
}
