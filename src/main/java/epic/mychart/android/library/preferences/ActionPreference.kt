/*
 * Runs the one-shot action behind a preference row. performAction switches on the key to open the
 * about dialog, the tooltip selector or the site-wide theme editor, or to clear all, RAM or disc
 * WebView cache and confirm it with a toast.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipSelectorFragment

open class ActionPreference(
    key: MyChartPreference,
    titleRes: Int,
    summaryRes: Int? = null,
    defaultAvailable: Boolean = true,
    epicSubmittedAvailable: Boolean = true,
    selfSubmittedAvailable: Boolean = true): BasePreference(key, titleRes, summaryRes, defaultAvailable, epicSubmittedAvailable, selfSubmittedAvailable) {

    /**
     * The dialogs and the theme editor need an AppCompatActivity context, either for its support
     * fragment manager or to start the editor, and do nothing for any other context. Keys without
     * an action, such as switches, fall to the empty else branch.
     */
    fun performAction(context: Context) {
        when (key) {
            MyChartPreference.About -> {
                if (context is AppCompatActivity) {
                    val myDialog: AboutDialogFragment = AboutDialogFragment.newInstance()
                    myDialog.show(context.supportFragmentManager, "about")
                }
            }
            MyChartPreference.ToolTips -> {
                if (context is AppCompatActivity) {
                    val toolTipSelectorFragment = ToolTipSelectorFragment.newInstance()
                    toolTipSelectorFragment.show(context.supportFragmentManager, "tool tips")
                }
            }
            MyChartPreference.ClearWebViewCache -> {
                // Cache clearing works with any Context, since the context is only used for the
                // toast.
                WebViewDeepCache.clearCache()
                ToastUtil.makeText(context, "Cleared WebView Cache", Toast.LENGTH_SHORT).show();
            }
            MyChartPreference.ClearRamWebViewCache -> {
                WebViewDeepCache.clearRamCache()
                ToastUtil.makeText(context, "Cleared Ram WebView Cache", Toast.LENGTH_SHORT).show();
            }
            MyChartPreference.ClearDiscWebViewCache -> {
                WebViewDeepCache.clearDiscCache()
                ToastUtil.makeText(context, "Cleared Disc WebView Cache", Toast.LENGTH_SHORT).show();
            }
            MyChartPreference.OpenSiteWideThemeEditor -> {
                if (context is AppCompatActivity) {
                    context.startActivity(Intent(context, SiteWideThemeOverrideActivity::class.java))
                }
            }
            else -> {}
        }

    }

}
