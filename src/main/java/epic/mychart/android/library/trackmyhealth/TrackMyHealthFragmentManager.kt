package epic.mychart.android.library.trackmyhealth

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.utilities.takeIfFalse
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthlinks.HealthConnectSupport
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * Fragment manager for TrackMyHealthWebViewFragment.
 *
 * See [TrackMyHealthWebViewFragment] for details.
 */
class TrackMyHealthFragmentManager : MyChartWebViewFragmentManager() {
    /**
     * devicePlatform is the same query parameter that TrackMyHealthWebViewFragment rewrites when
     * the platform changes.
     */
    companion object {

        /**
         * Builds the parameters needed by the TrackMyHealthWebViewFragment.
         */
        @JvmStatic
        fun getParameters(context: Context): List<Parameter> =
            listOf(
                Parameter(
                    "devicePlatform",
                    HealthConnectSupport.resolveSource(context).value.toString()
                ),
                Parameter(
                    "healthConnectAvailable",
                    HealthConnectSupport.isHealthConnectEligible(context).toString()
                )
            )
    }

    /**
     * The broadcast actions this manager listens for.
     */
    override fun getBroadcastActions(): List<String> =
        listOf(
            "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED"
        )

    /**
     * Given a broadcast action, refreshes the page when it shows the connection details.
     */
    override fun onBroadcastReceived(
        fragment: MyChartWebViewFragment,
        broadcastAction: String?
    ) {
        ("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED" == broadcastAction).takeIfFalse()?.let { return }

        // The only page refreshed when the app comes back to the foreground is the connection
        // details page.
        val uri = fragment.getCurrentUrl() ?: return
        val path = uri.path ?: return
        // A case-insensitive prefix match, so deeper paths under connection-details also refresh.
        if (!path.startsWith("/app/track-my-health/connection-details", ignoreCase = true)) return
        fragment.refresh()
    }

    override fun handleDeepLink(
        fragment: MyChartWebViewFragment,
        deepLink: IDeepLink,
        peOrganizationInfo: PEOrganizationInfo?
    ) {
        val context = fragment.context ?: return
        // 9791 must match the request code that TrackMyHealthWebViewFragment.onActivityResult
        // checks.
        if (deepLink is DeepLink && deepLink.getFeatureType() == BaseFeatureType.HEALTH_CONNECT_ONBOARDING) {
            // The result is handled by the fragment's onActivityResult
            DeepLinkManager.openDeepLinkForResult(
                context,
                deepLink,
                9791,
                fragment
            )
        } else {
            // All other deep links get the default handling.
            super.handleDeepLink(fragment, deepLink, peOrganizationInfo)
        }
    }

    /**
     * Called after the fragment has loaded a url. Starts loading the health links
     * when the feature is enabled.
     *
     * @param fragment the MyChartWebViewFragment that is finishing its load
     * @param url      the loaded URL
     */
    override fun onPageLoaded(
        fragment: MyChartWebViewFragment,
        url: String
    ) {
        super.onPageLoaded(fragment, url)
        // Runs after every page load. initHealthLinks skips loading once the account is loaded.
        if (BaseFeatureType.HEALTH_LINKS.isFeatureEnabled()) {
            (fragment as? TrackMyHealthWebViewFragment)?.initHealthLinks()
        }
    }
}
