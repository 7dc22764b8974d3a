/*
 * Picks the theme to show: the session's theme for the current organization, else the single
 * default theme from DefaultThemeProvider.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The theme of the current organization, or the default theme when it has none.
 */
object CurrentThemeProvider {
    @JvmStatic
    fun getTheme(): IPETheme = ContextProvider.getCurrentTheme() ?: DefaultThemeProvider.getTheme()
}
