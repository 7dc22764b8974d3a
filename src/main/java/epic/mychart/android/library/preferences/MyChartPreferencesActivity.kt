/*
 * Shows the preferences screen. onCreate applies the saved locale for signed-out users and picks
 * the current theme or the default. It tints the action bar, title and status bar from that theme,
 * then renders MyChartPreferencesView in Compose with the sections that loadItems chooses from the
 * user's authentication state.
 */
package epic.mychart.android.library.preferences

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.DefaultThemeProvider
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PersonColorUtils

class MyChartPreferencesActivity : AppCompatActivity() {

    companion object {
        /**
         * Signed-in users get the full set of preference sections. Everyone else gets the minimal
         * set.
         */
        private fun loadItems(): List<PreferenceChoices> {
            val applicationComponentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            // A missing application component counts as not fully authenticated, so the minimal
            // sections are shown.
            return if (applicationComponentAPI != null && applicationComponentAPI.isUserFullyAuthenticated) {
                MyChartPreferenceSections.getFullPreferenceSections()
            } else {
                MyChartPreferenceSections.getMinimalPreferenceSections()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is applied here only for NOT_AUTHENTICATED users; any other status is left as
        // it is.
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            LocaleUtil.applyLocale(this)
        }

        // Falls back to the default theme when no theme is current, so pETheme is non-null for all
        // the tinting below.
        val pETheme: IPETheme = ContextProvider.getCurrentTheme() ?: DefaultThemeProvider.getTheme()

        // Tint the action bar, its title and the status bar with the theme's colors
        supportActionBar?.let {
            // Skipped when the activity has no action bar; the title and status bar are still
            // tinted.
            val barBackgroundColor = pETheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR)
            it.setBackgroundDrawable(ColorDrawable(barBackgroundColor))
        }

        val barTextColor: Int = pETheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TEXT_COLOR)
        val sBarTitle: Spannable = SpannableString(title)
        // The span covers the whole title, from 0 to its length; an empty title yields an empty
        // span.
        sBarTitle.setSpan(ForegroundColorSpan(barTextColor), 0, sBarTitle.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        title = sBarTitle

        val statusBarTintColor = pETheme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
        PersonColorUtils.setStatusBarColor(this, statusBarTintColor)

        // The sections are chosen inside the composition, from the authentication state at the
        // time the content composes.
        setContent {
            MyChartPreferencesView(theme = pETheme, preferences = loadItems())
        }
    }
}
