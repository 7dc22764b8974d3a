/*
 * Builds the home-page deep-link intent, tags it with the person index and a restricted flag, and
 * starts it through DeepLinkManager. The two public entry points differ only in that flag.
 */
package epic.mychart.android.library.webapp

import android.content.Context
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkHelper
import epic.mychart.android.library.general.DeepLinkManager

/**
 * Opens the portal (the home page) for the person at the given index.
 */
object WebAppLauncher {
    /**
     * Keys of the two extras that every launch sets. The restricted flag is false for launch and
     * true for launchRestricted.
     */
    const val EXTRA_PROXY_INDEX = "WebAppLauncher.proxyIndex"
    const val EXTRA_RESTRICTED = "WebAppLauncher.restricted"

    @JvmStatic
    fun launch(context: Context, proxyIndex: Int) {
        launch(context, proxyIndex, false)
    }

    /**
     * Launches the portal for a user restricted to proxy subject access.
     */
    @JvmStatic
    fun launchRestricted(context: Context, proxyIndex: Int) {
        launch(context, proxyIndex, true)
    }

    private fun launch(context: Context, proxyIndex: Int, restricted: Boolean) {
        // When no intent can be built for the home link, nothing is started and the caller is not
        // told.
        val intent = DeepLinkHelper.buildIntent(DeepLink(DeepLinkManager.HOME_URL), context) ?: return
        intent.putExtra(EXTRA_PROXY_INDEX, proxyIndex)
        intent.putExtra(EXTRA_RESTRICTED, restricted)
        DeepLinkManager.startIntent(context, intent)
    }
}
