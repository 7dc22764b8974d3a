/*
 * Turns theme settings into style objects: each getter first passes the settings through source,
 * then looks up each style by its fixed name and wraps the result in the matching style class. The
 * override check runs on every call, so switching the override on or off changes the next result
 * with no cache to clear.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity

/**
 * Builds the styles of a theme from its settings. While the site-wide theme override is enabled,
 * the stored override settings take the place of the theme's own.
 */
object StyleProvider {
    /**
     * When the override is enabled, the settings passed in are ignored entirely and the stored
     * override settings are read instead.
     */
    private fun source(settings: ThemeSettings): ThemeSettings =
        if (SiteWideThemeOverrideActivity.isOverrideEnabled()) SiteWideThemeOverrideActivity.loadSettings() else settings

    @JvmStatic
    fun getPrimaryStyle(settings: ThemeSettings): ICardStyle = RegularCardStyle(source(settings).findStyle("CardView"))

    @JvmStatic
    fun getSecondaryStyle(settings: ThemeSettings): ICardStyle = InteractiveCardStyle(source(settings).findStyle("InteractiveCardView"))

    /**
     * The text styles of every font ramp; the link color comes from the color provider.
     */
    @JvmStatic
    fun getColoredStyle(settings: ThemeSettings, colorProvider: IBrandedColorProvider?): List<ITextStyle> {
        val themeSettings = source(settings)
        // Built in FontRamp order with one entry per ramp, so the search in getDefaultTextStyle
        // always finds a match.
        return listOf(
            DisplayTextStyle(themeSettings.findStyle("FontDisplay")),
            H1TextStyle(themeSettings.findStyle("FontH1")),
            H2TextStyle(themeSettings.findStyle("FontH2")),
            H3TextStyle(themeSettings.findStyle("FontH3")),
            H4TextStyle(themeSettings.findStyle("FontH4")),
            BodyTextStyle(themeSettings.findStyle("FontBody")),
            SubtleTextStyle(themeSettings.findStyle("FontSubtle")),
            LinkTextStyle(colorProvider, themeSettings.findStyle("FontLink"))
        )
    }

    /**
     * The text style of a font ramp when no theme sets one.
     */
    @JvmStatic
    fun getDefaultTextStyle(fontRamp: FontRamp): ITextStyle =
        getColoredStyle(ThemeSettings(), null).first { it.getFontRamp() == fontRamp }
}
