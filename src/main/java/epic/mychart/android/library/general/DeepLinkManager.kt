/*
 * Decides whether a link may open and builds the screen for it. checkAccess and createIntent both
 * branch on the BaseFeatureType that DeepLinkHelper resolves. Checklist and continuing care links
 * need an encounter, built from the link's csn and uci parameters and the active patient, and are
 * served by component APIs from ComponentAPIProvider. handleDeepLink records every link as
 * lastDeepLink and, when no user is logged in, parks it in pendingDeepLink instead of opening it.
 * Both fields are process-wide and are read and cleared by DeepLinkComponentAPI.
 */
package epic.mychart.android.library.general

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IChecklistComponentAPI
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPEEncounter
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.healthlinks.HealthLinksActivity
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.trackmyhealth.TrackMyHealthFragmentManager
import epic.mychart.android.library.trackmyhealth.TrackMyHealthWebViewFragment

/**
 * Checks and opens deep links, and keeps the link that waits for the user to log in.
 */
object DeepLinkManager {
    /**
     * createDeepLink callers pass this scheme, and HOME_URL is the bare home link under it.
     */
    const val SCHEME = "epichttp://"
    const val HOME_URL = SCHEME + "home"

    /**
     * The link that arrived before the user logged in, opened once they have.
     */
    @JvmField
    var pendingDeepLink: DeepLink? = null

    /**
     * The url of the last link handled.
     */
    @JvmStatic
    var lastDeepLink: String? = null

    @JvmStatic
    fun hasPendingDeepLink(): Boolean = pendingDeepLink != null

    /**
     * A link to the given feature with the given parameters in its query.
     */
    @JvmStatic
    fun createDeepLink(scheme: String, feature: DeepLinkFeatureIdentifier, parameters: Map<String, String>?): DeepLink {
        val query = parameters?.takeIf { it.isNotEmpty() }?.entries
            ?.joinToString("&", "?") { android.net.Uri.encode(it.key) + "=" + android.net.Uri.encode(it.value) } ?: ""
        // The feature string is joined to the scheme with nothing between, so the scheme has to
        // include its "://", as SCHEME does.
        return DeepLink(scheme + feature.featureString + query)
    }

    /**
     * Parses the url and runs the person-based check below, with the user as the person.
     */
    @JvmStatic
    fun checkAccess(deepLinkUrl: String, user: WPUser?): AccessResult = checkAccess(DeepLink(deepLinkUrl), user)

    /**
     * Whether the person may open the feature the link names.
     */
    @JvmStatic
    fun checkAccess(deepLink: DeepLink, person: IPEPerson?): AccessResult {
        // The login check comes before the feature is resolved, so an anonymous caller gets
        // NOT_AUTHENTICATED even for an unsupported link.
        if (person == null) {
            return AccessResult.NOT_AUTHENTICATED
        }
        val featureType = DeepLinkHelper.resolveFeatureType(deepLink)
        // Any feature not listed is allowed when its feature type reports it enabled for the
        // person, and otherwise gets MISSING_SECURITY.
        return when (featureType) {
            BaseFeatureType.UNSUPPORTED -> AccessResult.UNSUPPORTED_FEATURE
            // No encounter, because there is no active patient or no csn parameter, reads as
            // NOT_AUTHENTICATED. A missing component or a null answer becomes UNSUPPORTED_FEATURE
            // through toAccessResult.
            BaseFeatureType.CHECKLIST -> encounterContextFor(deepLink)?.let { encounterContext ->
                toAccessResult(getComponentAPI(ComponentAPIKey.Checklist, IChecklistComponentAPI::class.java)?.checkAccess(encounterContext))
            } ?: AccessResult.NOT_AUTHENTICATED
            // Follows the same rules as the checklist, but asks the continuing care component.
            BaseFeatureType.CONTINUING_CARE -> encounterContextFor(deepLink)?.let { encounterContext ->
                toAccessResult(getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI::class.java)?.checkEncounterAccess(encounterContext))
            } ?: AccessResult.NOT_AUTHENTICATED
            else -> if (featureType.isFeatureEnabled(person)) AccessResult.ACCESS_ALLOWED else AccessResult.MISSING_SECURITY
        }
    }

    /**
     * The intent that opens the given feature for the link, or null when the app has no screen for it.
     */
    @JvmStatic
    fun createIntent(context: Context, featureType: BaseFeatureType, deepLink: DeepLink): Intent? {
        // The feature's display name becomes the title of the checklist, continuing care and
        // health data screens.
        val title = featureType.getName(context)
        return when (featureType) {
            // Home and app preferences come from the ref component; without it the result is null.
            BaseFeatureType.HOME ->
                getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.getMainActivityIntent(context, deepLink)
            BaseFeatureType.APP_PREFERENCES ->
                getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.getAppPreferencesIntent(context)
            // Each step may give null (no encounter, no component or no fragment), and then there
            // is no intent. A fragment is hosted in ComponentActivity.
            BaseFeatureType.CHECKLIST -> encounterContextFor(deepLink)?.let { encounterContext ->
                getComponentAPI(ComponentAPIKey.Checklist, IChecklistComponentAPI::class.java)
                    ?.createChecklistFragment(encounterContext, title, MyChartWebViewFragment.ButtonStyle.CLOSE)
            }?.let { ComponentActivity.makeIntent(context, it) }
            BaseFeatureType.CONTINUING_CARE -> encounterContextFor(deepLink)?.let { encounterContext ->
                getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI::class.java)
                    ?.getContinuingCareFragment(encounterContext, context, title)
            }?.let { ComponentActivity.makeIntent(context, it) }
            // Both features open the same "trackmyhealth" web page for the active patient. It gets
            // the link's parameters followed by those the fragment manager adds; with no active
            // patient there is no intent.
            BaseFeatureType.TRACK_MY_HEALTH, BaseFeatureType.HEALTH_CONNECTIONS -> activePatientContext()?.let { patientContext ->
                val parameters = DeepLinkHelper.buildParameters(deepLink)
                parameters.addAll(TrackMyHealthFragmentManager.getParameters(context))
                val webArgs = MyChartWebArgs(patientContext, patientContext, null, "trackmyhealth", parameters)
                ComponentActivity.makeIntent(
                    context,
                    TrackMyHealthWebViewFragment.newInstance(webArgs, title, MyChartWebViewFragment.ButtonStyle.CLOSE, false, true)
                )
            }
            // Onboarding differs from health links only by the source workflow extra.
            BaseFeatureType.HEALTH_LINKS, BaseFeatureType.HEALTH_CONNECT_ONBOARDING ->
                Intent(context, HealthLinksActivity::class.java).also { intent ->
                    if (featureType == BaseFeatureType.HEALTH_CONNECT_ONBOARDING) {
                        intent.putExtra(HealthLinksActivity.EXTRA_SOURCE_WORKFLOW, HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING.value)
                    }
                    // Every link parameter becomes a string extra under its own name, and a null
                    // value becomes a null extra. They are put after the workflow extra, so a
                    // parameter with the same name would replace it.
                    deepLink.parameters.forEach { (name, value) -> intent.putExtra(name, value?.toString()) }
                }
            else -> null
        }
    }

    /**
     * Opens the link now when the user may, and returns whether it was opened. Before log in the link
     * is kept as the pending link.
     */
    @JvmStatic
    fun handleDeepLink(context: Context, deepLink: DeepLink): Boolean {
        // Recorded before any check, so the url is kept even for a link that is parked or cannot
        // open.
        lastDeepLink = deepLink.url
        // Before login the link replaces any earlier pending link, and false tells the caller
        // nothing opened.
        if (WPUser.currentUserOrNull == null) {
            pendingDeepLink = deepLink
            return false
        }
        // A null intent returns false without starting anything.
        val intent = DeepLinkHelper.buildIntent(deepLink, context) ?: return false
        startIntent(context, intent)
        return true
    }

    /**
     * Opens the link for a result that the fragment receives with the request code.
     */
    @JvmStatic
    fun launchDeepLink(context: Context, deepLink: DeepLink, requestCode: Int, fragment: Fragment?): Boolean {
        // No login check and no pending link here: a link that cannot be built is simply reported
        // as false.
        lastDeepLink = deepLink.url
        val intent = DeepLinkHelper.buildIntent(deepLink, context) ?: return false
        // With a fragment, the result goes to it under the request code. Without one the activity
        // starts plainly and the code goes unused.
        if (fragment != null) {
            @Suppress("DEPRECATION")
            fragment.startActivityForResult(intent, requestCode)
        } else {
            startIntent(context, intent)
        }
        return true
    }

    @JvmStatic
    fun openDeepLinkForResult(context: Context, deepLink: DeepLink, requestCode: Int, fragment: Fragment?): Boolean =
        launchDeepLink(context, deepLink, requestCode, fragment)

    @JvmStatic
    fun startIntent(context: Context, intent: Intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity. The flag is added to the caller's own intent object.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Callers treat a null result as the component being absent.
     */
    private fun <T> getComponentAPI(key: ComponentAPIKey, type: Class<T>): T? =
        ComponentAPIProvider.getInstance().getComponentAPI(key, type)

    /**
     * Any answer without a match, including null from a missing component, becomes
     * UNSUPPORTED_FEATURE.
     */
    private fun toAccessResult(result: ComponentAccessResult?): AccessResult = when (result) {
        ComponentAccessResult.ACCESS_ALLOWED -> AccessResult.ACCESS_ALLOWED
        ComponentAccessResult.NOT_AUTHENTICATED -> AccessResult.NOT_AUTHENTICATED
        ComponentAccessResult.MISSING_SECURITY -> AccessResult.MISSING_SECURITY
        else -> AccessResult.UNSUPPORTED_FEATURE
    }

    /**
     * The active patient, or the user's own record when no other patient is chosen.
     */
    private fun activePatientContext(): PatientContext? =
        WPUser.activePatientContext ?: WPUser.getPatientContextAtIndex(WPUser.currentUserOrNull?.patientIndex ?: -1)

    /**
     * The encounter the link names with its "csn" and "uci" parameters, for the active patient.
     */
    private fun encounterContextFor(deepLink: DeepLink): EncounterContext? {
        // Without a patient context there is no encounter.
        val patientContext = activePatientContext() ?: return null
        // Names are lowercased so "CSN" or "Csn" match. If two names differ only by case, the
        // later one in the link's parameter order wins.
        val parameters = deepLink.parameters.mapKeys { it.key.lowercase() }
        // csn is required and uci optional: "?CSN=42&uci=7" gives csn "42" and uci "7", while
        // "?uci=7" alone gives null.
        val csn = parameters["csn"]?.toString() ?: return null
        val encounter = LinkEncounter(csn, parameters["uci"]?.toString(), patientContext)
        // The encounter shares the patient context's organization, user, patients and patient.
        return EncounterContext(patientContext.organization, patientContext.user, patientContext.patients, patientContext.patient, encounter)
    }

    /**
     * An encounter known only by the ids a link gives.
     */
    private class LinkEncounter(private val csn: String, private val uci: String?, private val patientContext: PatientContext) : IPEEncounter {
        override fun getIdentifier(): String = csn

        override fun getUCI(): String? = uci

        /**
         * Service URLs are those of the patient; with no patient the result is null.
         */
        override fun getWebServiceUrl(urlType: UrlType?): String? = patientContext.patient?.getWebServiceUrl(urlType)
    }
}
