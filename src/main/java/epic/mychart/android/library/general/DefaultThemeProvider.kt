/*
 * Creates one BrandedTheme on first request and returns that same instance on every later call,
 * including CurrentThemeProvider's fallback.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.session.IPETheme
import epic.mychart.android.library.general.theme.BrandedTheme

/**
 * The theme used when no organization theme is loaded: the app's own colours.
 */
object DefaultThemeProvider {
    private val defaultTheme: IPETheme by lazy { BrandedTheme() }

    @JvmStatic
    fun getTheme(): IPETheme = defaultTheme
}
