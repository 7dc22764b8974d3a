package epic.mychart.android.library.trackmyhealth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.broadcast.appendPackageIdToActionName
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.customobjects.CustomObject
import epic.mychart.android.library.dialogs.DialogUtil
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthlinks.ExternalAccountInfo
import epic.mychart.android.library.healthlinks.HealthConnectSettings
import epic.mychart.android.library.healthlinks.HealthConnectSupport
import epic.mychart.android.library.healthlinks.HealthLinksActivity
import epic.mychart.android.library.healthlinks.HealthLinksSync
import epic.mychart.android.library.utilities.HealthLinkUtils

/**
 * Web view fragment for the track-my-health page. Loads the external health accounts and offers
 * Health Connect onboarding or disconnecting the current source.
 */
class TrackMyHealthWebViewFragment: MyChartWebViewFragment() {

    /**
     * Set in onCreate and changed to HEALTH_CONNECT once onboarding succeeds. Later syncs, dialogs
     * and devicePlatform fallbacks use the current value.
     */
    private lateinit var source: FlowsheetReadingExternalSource

    /**
     * Set when the page is reloaded with an updated device platform, so that the history is
     * cleared once that page has finished loading.
     */
    private var pendingReload = false

    /**
     * Clears the web view history after a reload triggered by a device platform update.
     */
    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)

        // Only a reload from devicePlatformReceiver sets this flag. Without the clear, back
        // navigation would return to the page with the previous devicePlatform.
        if (pendingReload) {
            getWebView()?.clearHistory()
            pendingReload = false
        }
    }

    private val healthConnectListener: HealthLinksSync.SyncListener = object : HealthLinksSync.SyncListener {
        override fun onError(error: CustomObject?) {
            // An error counts as loaded. Otherwise a failed Health Connect load would keep
            // syncExternalAccounts waiting forever.
            onLoaded()
        }

        override fun onLoaded() {
            healthConnectAccountLoaded = true
            syncExternalAccounts()
        }
    }

    private val healthLinksListener: HealthLinksSync.SyncListener = object : HealthLinksSync.SyncListener {
        // On error jobSchedulerAccountLoaded stays false, so syncExternalAccounts does nothing
        // until a later load succeeds.
        override fun onError(error: CustomObject?) {
            // Nothing to do here
        }

        override fun onLoaded() {
            jobSchedulerAccountLoaded = true
            syncExternalAccounts()
        }
    }

    private val devicePlatformReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val currentUrl = webView?.url ?: return
            val currentUri = Uri.parse(currentUrl) ?: return

            // Rebuilds the URL with every existing query parameter and swaps in only the
            // devicePlatform value. A parameter absent from the URL is never added. A URL with no
            // query is reloaded as it is.
            currentUri.buildUpon().clearQuery().also {
                for (param in currentUri.queryParameterNames) {
                    val value = if (param.equals("devicePlatform", ignoreCase = true)) {
                        // The broadcast's extra is used first; without it the current source value
                        // is used.
                        intent?.getStringExtra("devicePlatform") ?: source.value.toString()
                    } else {
                        currentUri.getQueryParameter(param)
                    }
                    // Parameters whose value is null are dropped from the rebuilt URL.
                    value?.let { validValue -> it.appendQueryParameter(param, validValue) }
                }

                // The history is cleared once the reloaded page has finished loading
                pendingReload = true
                webView?.loadUrl(it.build().toString())
            }
        }
    }

    private var jobSchedulerAccountLoaded = false
    /**
     * Starts true because the Health Connect account is only waited for on the GOOGLE_FIT path in
     * initHealthLinks, which sets this to false.
     */
    private var healthConnectAccountLoaded = true

    private lateinit var jobScheduler: HealthConnectSettings
    private lateinit var launcher: ActivityResultLauncher<Set<String>>

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the Health Connect onboarding deep link
        if (requestCode == 9791) {
            if (resultCode == Activity.RESULT_OK) {
                // Health connect is now enabled. Open the workflow link for Health Connect connection
                source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                openWorkflowLink(HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING)
            } else {
                // Enabling Health Connect failed. Offer to disconnect.
                showDisconnectDialog()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        val context = context ?: return

        // The action is passed through appendPackageIdToActionName, so senders must build the
        // action name the same way.
        BroadcastManager.registerReceiver(context, devicePlatformReceiver, appendPackageIdToActionName("UPDATE_DEVICE_PLATFORM"))

        // Must be created before resolveSource, which takes it as an argument.
        jobScheduler = HealthConnectSettings(context)
        val contract = PermissionController.createRequestPermissionResultContract()
        // registerForActivityResult has to be called before the fragment is started, so the
        // launcher is set up in onCreate.
        launcher = registerForActivityResult(contract, jobScheduler.permissionCallback)

        source =
            HealthConnectSupport.resolveSource(
                context,
                jobScheduler
            )
        // An account that is already available counts as loaded, and initHealthLinks then skips
        // loading it again.
        jobSchedulerAccountLoaded = ExternalAccountInfo.forSource(source) != null
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        context?.let { BroadcastManager.unregisterReceiver(it, devicePlatformReceiver) }
        super.onDestroy()
    }

    /**
     * Prompts the user to confirm they want to remove their health data from the job scheduler source.
     */
    private fun showDisconnectDialog() {
        // The dialog is shown only when a job is scheduled for the current source; otherwise
        // nothing happens.
        if (jobScheduler.isJobScheduled(source)) {
            TrackMyHealthUtil.showLinkedSourceDialog(context, source, object : DialogUtil.ConfirmDialogListener {
                override fun onPositive(dialogInterface: DialogInterface, i: Int) {
                    // Disconnect the source and reload the page
                    HealthLinkUtils.remove(
                        TrackMyHealthUtil.getLinkedUserKey(
                            source
                        )
                    )
                    // Reloads so the page reflects the removed source value.
                    getWebView()?.reload()
                }

                override fun onNegative(dialogInterface: DialogInterface, i: Int) {
                    // Open the workflow link for the source
                    openWorkflowLink(HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT)
                }

                override fun onDismiss(dialogInterface: DialogInterface) {}
            })
        }
    }

    /**
     * Opens the health links deep link for the given source workflow.
     */
    private fun openWorkflowLink(sourceWorkflow: HealthLinksActivity.SourceWorkflow) {
        val params = hashMapOf("sourceWorkflow" to sourceWorkflow.value)
        val deepLink = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, params)
        getWebViewFragmentManager()?.handleDeepLink(this, deepLink, getOrganization())
    }

    /**
     * Syncs external accounts data once both the job scheduler and Health Connect accounts have been loaded.
     */
    private fun syncExternalAccounts() {
        // Both loads are asynchronous, so each listener calls this and only the last one to finish
        // gets past this check.
        if (jobSchedulerAccountLoaded && healthConnectAccountLoaded) {
            // No account for the source means no sync, permission request or dialog.
            ExternalAccountInfo.forSource(source)?.let { externalAccountInfo ->
                jobScheduler.scheduleSync(externalAccountInfo)
                // Runs for every found account, connected or not, before the connection state is
                // checked.
                jobScheduler.requestPermissions(externalAccountInfo, this, launcher)
                if (externalAccountInfo.isConnected()) {
                    // The onboarding path needs all of these: a GOOGLE_FIT source, sync enabled or
                    // a job scheduled, a connected Health Connect account, and
                    // shouldShowOnboarding.
                    if (externalAccountInfo.getSource() == FlowsheetReadingExternalSource.GOOGLE_FIT &&
                        (jobScheduler.isSyncEnabled() || jobScheduler.isJobScheduled(source))
                    ) {
                        // Check if a Health Connect account is connected
                        val hcExternalAccountInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT)
                        if (hcExternalAccountInfo != null && hcExternalAccountInfo.isConnected()) {
                            val shouldShow = HealthConnectSupport.shouldShowOnboarding(context)
                            if (shouldShow) {
                                // Go to Onboarding
                                val deepLink = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null)
                                getWebViewFragmentManager()?.handleDeepLink(this, deepLink, getOrganization())
                                // Skips the disconnect dialog; the onboarding result arrives in
                                // onActivityResult with 9791.
                                return
                            }
                        }
                    }
                    // Every other scenario that reaches here, present the user with a confirm dialog to disconnect
                    showDisconnectDialog()
                }
            }
        }
    }

    fun initHealthLinks() {
        // Called on every page load. Once the account is loaded, later loads start no new
        // requests.
        if (!jobSchedulerAccountLoaded) {
            val linkedId = jobScheduler.getLinkedId()

            HealthLinksSync.loadLinkedData(
                linkedId,
                source,
                healthLinksListener
            )
            // Checks if GOOGLE_FIT external source is enabled and Health Connect is eligible to read health data
            if (source == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectSupport.isHealthConnectEligible(context)) {
                // Cleared before the load so syncExternalAccounts waits for the Health Connect
                // account too.
                healthConnectAccountLoaded = false
                HealthLinksSync.loadLinkedData(
                    "",
                    FlowsheetReadingExternalSource.HEALTH_CONNECT,
                    healthConnectListener
                )
            }
        }
    }

    companion object {
        /**
         * Create a new [TrackMyHealthWebViewFragment], initialized with the
         * [MyChartWebArgs] given by [webArgs]. Accepts the desired
         * title and button styles, as well as flags for the webview
         */
        @JvmStatic
        fun newInstance(
            webArgs: MyChartWebArgs?,
            title: String?,
            buttonStyle: MyChartWebViewFragment.ButtonStyle,
            showGlobalMenu: Boolean,
            showCloseButton: Boolean
        ): TrackMyHealthWebViewFragment {
            val fragment = TrackMyHealthWebViewFragment()
            Bundle().also {
                it.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs)
                val trackMyHealthFragmentManager = TrackMyHealthFragmentManager()
                MyChartWebViewFragment.putArguments(
                    it,
                    trackMyHealthFragmentManager,
                    title,
                    buttonStyle,
                    showGlobalMenu,
                    showCloseButton
                )
                fragment.setArguments(it)
                // The same manager instance that was put into the arguments.
                fragment.webViewFragmentManager = trackMyHealthFragmentManager
            }

            return fragment
        }
    }
}
