/*
 * Implements the authentication component contract by delegating to the login utilities and to the
 * application's shared user context. Feature access is fetched with a WebService whose listeners
 * move the current MyChartPerson's load status from LOADING to FULLY_LOADED or FAILED, and then
 * tell the caller. Favorite organizations are stored as one '^'-terminated list of org IDs in the
 * private "_sys" preferences. They are resolved against the cached phonebook on each read.
 * Two-factor calls pass through to the generated login web service and to
 * TwoFactorAuthenticationActivity. Restricted access tokens live only in an in-memory map, and
 * their server operations report an error to the listener.
 */
package com.brivitra.patientengagement.authentication

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.AccessInformation
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.GeneratedLoginWebServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.onFailure
import com.brivitra.patientengagement.authentication.login.utilities.onSuccess
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorAuthenticationActivity
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import java.util.function.Consumer

/**
 * The authentication component: feature access after log in, favorite organizations, the login
 * screen of an organization, the two-factor screens of a login (verification and enrollment), and
 * what the login code knows about tokens. Two-factor opt-in and restricted access tokens are not
 * part of this app: those calls answer "not available".
 */
class AuthenticationComponentAPI : IAuthenticationComponentAPI {

    /**
     * Held in memory per instance, with at most one token per type, since a second put for the
     * same type replaces the first.
     */
    private val restrictedAccessTokens = HashMap<RestrictedAccessTokenType, IAuthenticationComponentAPI.IRestrictedAccessToken>()

    /**
     * Loads the user's full feature access from the server and applies it to the user; the
     * consumer, if any, hears whether it worked.
     */
    override fun getFullFeatureAccessInformation(context: Context?, consumer: Consumer<*>?) {
        // The interface takes Consumer<*>, and this cast is unchecked, so the caller must supply a
        // consumer that accepts a Boolean.
        @Suppress("UNCHECKED_CAST")
        val done = consumer as Consumer<Boolean>?
        val user = applicationApi?.getUserContext()?.user as? MyChartPerson
        if (user == null) {
            done?.accept(false)
            return
        }
        // Set before the request so that readers of the user's status see LOADING while the call
        // runs.
        user.setFeatureLoadStatus(FeatureLoadStatus.LOADING)
        // The URL is the user's Interconnect base URL with "api/features/GetFeatureAccess"
        // appended, so that base must end with a slash; the JSON reply is parsed into
        // AccessInformation.
        WebService<AccessInformation>(false)
            .setUrl(user.getWebServiceUrl(UrlType.Interconnect) + "api/features/GetFeatureAccess")
            .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            .setResponseProcessor(MyChartJsonResponseProcessor(AccessInformation::class.java, applicationApi?.getUserContext()))
            .setCompleteListener {
                // The feature information is stored before the status turns FULLY_LOADED, so
                // anyone reacting to the status finds the data already in place.
                user.featureInformation = it
                user.setFeatureLoadStatus(FeatureLoadStatus.FULLY_LOADED)
                done?.accept(true)
            }
            .setErrorListener {
                // On error the previously stored feature information is left untouched; only the
                // status changes to FAILED.
                user.setFeatureLoadStatus(FeatureLoadStatus.FAILED)
                done?.accept(false)
            }
            .run()
    }

    /**
     * Takes the first patient whose identifier equals patientId; no user context, no patients list
     * or no match gives UNKNOWN, and a null patientId matches only a patient with a null
     * identifier.
     */
    override fun getFeatureLoadStatusForPatient(patientId: String?): FeatureLoadStatus =
        applicationApi?.getUserContext()?.patients?.firstOrNull { it.identifier == patientId }?.featureLoadStatus
            ?: FeatureLoadStatus.UNKNOWN

    /** Opens the login screen of the organization a link selects. */
    override fun executeOrgSelectDeeplink(context: Context, link: String?) {
        // LoginFragment.makeIntent builds an intent for LoginActivity that carries the link as its
        // organization extra.
        context.startActivity(LoginFragment.makeIntent(context, link))
    }

    override fun getCurrentPreLoginTheme(): IPETheme? = ContextProvider.getCurrentTheme()

    /** The organizations of the phonebook the user marked as favorites, in the user's order. */
    override fun getFavoritedOrgs(): List<IPEPhonebookEntry> {
        // Without an application context there is nothing to read, so the result is empty.
        val context = applicationApi?.applicationContext ?: return emptyList()
        // The IDs are stored each followed by '^'; for example, "A^B^" splits into ["A","B",""],
        // and the filter drops the empty tail. A missing preference reads as "".
        val ids = context.getSharedPreferences("_sys", Context.MODE_PRIVATE).getString("Preference_Webservers", "")!!
            .split('^').filter { it.isNotEmpty() }
        // Only already cached phonebook entries are searched; nothing is fetched or refreshed
        // here.
        val entries = (myChartRefComponentApi?.getCachedPhonebookEntries() as List<*>?).orEmpty().filterIsInstance<IPEPhonebookEntry>()
        // The result follows the stored order, and matching ignores case. An ID with no cached
        // entry is dropped, so three saved IDs can yield two entries.
        return ids.mapNotNull { id -> entries.firstOrNull { it.orgId.equals(id, ignoreCase = true) } }
    }

    override fun setFavoritedOrgs(list: List<*>?) {
        val context = applicationApi?.applicationContext ?: return
        // The whole list is overwritten. Items that are not phonebook entries are skipped, and a
        // null or empty list stores "", which reads back as no favorites.
        val ids = list.orEmpty().filterIsInstance<IPEPhonebookEntry>().joinToString("") { it.orgId + "^" }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate getFavoritedOrgs sees the new list.
        context.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit().putString("Preference_Webservers", ids).apply()
    }

    override fun getSamlToken(): String? = SamlSessionManager.getSamlToken()

    override fun isBiometricAvailable(context: Context?): Boolean = BiometricUtils.isBiometricAvailable(context)

    // Two-factor authentication: the verification and the enrollment at log in.

    override fun supportsTwoFactorOptIn(userContext: UserContext?): Boolean = false

    /**
     * Nothing is sent until run(); either listener may be null, and then that outcome is dropped.
     */
    override fun loadTwoFactorInformation(
        userContext: UserContext?,
        onWebServiceCompleteListener: OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>?,
        onWebServiceErrorListener: OnWebServiceErrorListener?,
    ) {
        GeneratedLoginWebServiceAPI.getApi().getTwoFactorInformation(userContext)
            .onSuccess { onWebServiceCompleteListener?.onWebServiceComplete(it) }
            .onFailure { onWebServiceErrorListener?.onWebServiceError(it) }
            .run()
    }

    /**
     * Requires a non-null context and a TwoFactorInformation instance; otherwise the !! throws
     * NullPointerException or the cast throws ClassCastException. userContext is not read.
     */
    override fun getIntentForTwoFactorAuthentication(
        context: Context?,
        userContext: UserContext?,
        twoFactorInformation: IAuthenticationComponentAPI.ITwoFactorInformation?,
    ): Intent = TwoFactorAuthenticationActivity.makeIntent(context!!, twoFactorInformation as TwoFactorInformation)

    /**
     * Has the same preconditions as the verification intent; enroll = true opens the same activity
     * in its enrollment flow.
     */
    override fun getIntentForTwoFactorEnrollment(
        context: Context?,
        userContext: UserContext?,
        twoFactorInformation: IAuthenticationComponentAPI.ITwoFactorInformation?,
    ): Intent = TwoFactorAuthenticationActivity.makeIntent(context!!, twoFactorInformation as TwoFactorInformation, enroll = true)

    /**
     * No onboarding or opt-in screens exist here, in line with supportsTwoFactorOptIn answering
     * false, so callers get null from all three.
     */
    override fun getFragmentForTwoFactorOnboarding(
        userContext: UserContext?,
        twoFactorInformation: IAuthenticationComponentAPI.ITwoFactorInformation?,
    ): Fragment? = null

    override fun getFragmentForTwoFactorOptIn(
        userContext: UserContext?,
        twoFactorInformation: IAuthenticationComponentAPI.ITwoFactorInformation?,
    ): Fragment? = null

    override fun getFragmentForTwoFactorOptIn(userContext: UserContext?, value: String?): Fragment? = null

    // Restricted access tokens: kept on the device only; the server side is not available.

    override fun getRestrictedAccessToken(type: RestrictedAccessTokenType): IAuthenticationComponentAPI.IRestrictedAccessToken? =
        restrictedAccessTokens[type]

    /**
     * True only when a token of this type is stored, reports values and belongs to the
     * organization passed as value; no stored token gives false.
     */
    override fun hasRestrictedAccessToken(type: RestrictedAccessTokenType, value: String?): Boolean =
        restrictedAccessTokens[type]?.let { it.hasValues() && it.orgId == value } == true

    override fun removeRestrictedAccessTokenFromDevice(type: RestrictedAccessTokenType) {
        restrictedAccessTokens.remove(type)
    }

    /**
     * Only the device copy is removed; userContext is not read and no server call is made.
     */
    override fun removeRestrictedAccessTokenFromDeviceAndServer(type: RestrictedAccessTokenType, userContext: UserContext?) {
        restrictedAccessTokens.remove(type)
    }

    override fun createRestrictedAccessToken(
        context: Context?,
        userContext: UserContext?,
        type: RestrictedAccessTokenType?,
        value: String?,
        listener: IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener?,
    ) {
        // The error is reported at once on the calling thread, and nothing is stored; with a null
        // listener the caller hears nothing.
        listener?.onError("restricted access is not available")
    }

    override fun recreateRestrictedAccessTokenIfNeeded(
        context: Context?,
        userContext: UserContext?,
        type: RestrictedAccessTokenType?,
        value: String?,
        listener: IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener?,
    ) {
        // Same as creation: an immediate error, no token stored or replaced.
        listener?.onError("restricted access is not available")
    }

    override fun loginWithRestrictedAccessToken(
        context: Context?,
        type: RestrictedAccessTokenType?,
        entry: IPEPhonebookEntry?,
        theme: IPETheme?,
        listener: IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener?,
    ) {
        // No login is attempted; the listener gets the error right away.
        listener?.onError("restricted access is not available")
    }

    /**
     * No restricted access session can exist here, so both queries answer no, and clearing has
     * nothing to do.
     */
    override fun hasCurrentRestrictedAccessSession(): Boolean = false

    override fun getCurrentRestrictedAccessOrganization(): IPEOrganization? = null

    override fun clearCurrentRestrictedAccessSession() {
    }
}
