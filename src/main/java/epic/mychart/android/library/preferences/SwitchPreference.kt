/*
 * Reads and writes the on/off state behind each toggle row. isEnabled maps the key to where its
 * state lives, either MyChartManager or a stored boolean. setEnabled writes through the same
 * place, runs any side effects, and returns the state the row should now show. Keys that are not
 * toggles read and write as false.
 */
package epic.mychart.android.library.preferences

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.healthlinks.HealthConnectSettings
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.TrackMyHealthUtil
import epic.mychart.android.library.utilities.HealthLinkUtils
import epic.mychart.android.library.utilities.PreferenceReader

class SwitchPreference(
    key: MyChartPreference,
    titleRes: Int,
    summaryRes: Int? = null,
    defaultAvailable: Boolean = true,
    epicSubmittedAvailable: Boolean = true,
    selfSubmittedAvailable: Boolean = true): BasePreference(key, titleRes, summaryRes, defaultAvailable, epicSubmittedAvailable, selfSubmittedAvailable) {

    /**
     * Each key reads from the same store that setEnabled writes, so a toggle shows what was saved.
     */
    fun isEnabled(): Boolean {
        return when (key) {
            MyChartPreference.EnableScreenShots -> MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            MyChartPreference.EnableCustomServer -> MyChartManager.getMyChartManager().isCustomServerEnabled
            MyChartPreference.AllowAllLocales -> HealthLinkUtils.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)
            MyChartPreference.EnableSearch -> HealthLinkUtils.getBoolean(MyChartManager.sPrefKeyEnableSearch)
            MyChartPreference.EnableHealthDataDebugSwitch -> HealthLinkUtils.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)
            MyChartPreference.EnableHealthConnectSwitch -> HealthLinkUtils.getBoolean(MyChartManager.sPrefKeyHealthConnect)
            MyChartPreference.EnableWebViewCache -> {
                // The WebView cache is the only key read with an explicit default of true, so it
                // stays on until it is turned off.
                HealthLinkUtils.getBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, true)
            }
            MyChartPreference.EnableSiteWideThemeOverrides -> MyChartManager.isSiteWideThemeOverridesEnabled()
            MyChartPreference.AppReviewMode -> MyChartManager.isAppReviewModeEnabled()
            else -> false
        }
    }

    fun setEnabled(context: Context, enabled: Boolean): Boolean {
        return when (key) {
            MyChartPreference.EnableScreenShots -> {
                // The screenshot setting is written only from an Activity context. With any other
                // context nothing changes and the current value is returned, so the switch keeps
                // showing the unchanged state.
                if (context is Activity) {
                    MyChartManager.getMyChartManager().setScreenshotEnabledInternal(context, enabled)
                }
                MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            }
            MyChartPreference.EnableCustomServer -> {
                // Returns the value read back after writing, not the requested one.
                MyChartManager.getMyChartManager().setCustomServerEnabled(context, enabled)
                MyChartManager.getMyChartManager().isCustomServerEnabled
            }
            MyChartPreference.AllowAllLocales -> HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyAllowAllLocales, enabled)
            MyChartPreference.EnableSearch -> HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyEnableSearch, enabled)
            MyChartPreference.EnableHealthDataDebugSwitch -> {
                HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs, enabled)
            }
            MyChartPreference.EnableHealthConnectSwitch -> {
                // Turning Health Connect off clears the stored onboarding-complete and snooze-date
                // keys. If Health Connect is the current sync source, it also stops syncing,
                // removes the linked user key for that source and tells the user with a toast.
                if (!enabled) {
                    PreferenceReader.removeKey("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE")
                    PreferenceReader.removeKey("epic.mychart.android.library.healthlinks#SNOOZE_DATE")

                    val healthConnectSettings = HealthConnectSettings(context)
                    val applicationSyncSettings = healthConnectSettings.getSyncSource()

                    // If another source is syncing, it is left running and no toast is shown.
                    if (applicationSyncSettings == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                        healthConnectSettings.stopSyncing()
                        HealthLinkUtils.remove(TrackMyHealthUtil.getLinkedUserKey(applicationSyncSettings))

                        Toast.makeText(
                            context,
                            R.string.wp_health_data_syncing_stopped_message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Runs for both on and off, after any cleanup, and its result becomes the switch's
                // state.
                HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthConnect, enabled)
            }
            MyChartPreference.EnableWebViewCache -> {
                // Persists the choice and applies it to the live cache at once; the requested
                // value is returned without reading it back.
                HealthLinkUtils.setBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, enabled)
                WebViewDeepCache.setEnabled(enabled);
                enabled
            }
            MyChartPreference.EnableSiteWideThemeOverrides -> {
                MyChartManager.setSiteWideThemeOverridesEnabled(enabled)
                // Read back through MyChartManager rather than echoing enabled.
                MyChartManager.isSiteWideThemeOverridesEnabled()
            }
            MyChartPreference.AppReviewMode -> HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyAppReviewMode, enabled)
            else -> false
        }
    }

}
