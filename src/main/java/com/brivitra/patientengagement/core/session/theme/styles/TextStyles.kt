/*
 * Defines the eight font-ramp text styles. Each subclass fixes a name, a ramp and a default color,
 * size and weight, and TextStyle turns the resulting string attributes into typed values.
 * LinkTextStyle alone takes its default color from the color provider's link color; with no
 * provider, or a provider that gives no link color, it falls back to its fixed hex color.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import com.brivitra.patientengagement.core.utilities.color.ColorUtils

/**
 * Every subclass passes FontColor, FontSize and FontWeight in this map, and these three keys are
 * the ones the getters below read.
 */
abstract class TextStyle(name: String, private val fontRamp: FontRamp, fontColor: String, fontSize: String, fontWeight: String, themeStyle: ThemeStyle?) : BaseStyle(
    name,
    mapOf("FontColor" to fontColor, "FontSize" to fontSize, "FontWeight" to fontWeight),
    themeStyle
), ITextStyle {
    override fun getFontRamp(): FontRamp = fontRamp

    /**
     * A missing or unparseable FontColor falls back to black. Disabling halves only the alpha,
     * with integer division, so an opaque color (alpha 255) becomes alpha 127 while red, green and
     * blue stay the same.
     */
    override fun getTextColor(isEnabled: Boolean): Int {
        val color = ColorUtils.parseColorOrNull(getAttributeValue("FontColor")) ?: Color.BLACK
        return if (isEnabled) color else Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * "16.0" gives 16f, while a missing value ("") or text such as "large" gives 14f.
     */
    override fun getFontSize(): Float = getAttributeValue("FontSize").toFloatOrNull() ?: 14f

    /**
     * The value is lowercased first, so "SemiBold" and "BOLD" count as bold, while "medium" and ""
     * do not.
     */
    override fun isBold(): Boolean = getAttributeValue("FontWeight").lowercase().let { it == "semibold" || it == "bold" }
}

/** The style "FontDisplay". */
class DisplayTextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontDisplay", FontRamp.Display, "#212121", "32.0", "semibold", themeStyle)

/** The style "FontH1". */
class H1TextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontH1", FontRamp.H1, "#212121", "24.0", "semibold", themeStyle)

/** The style "FontH2". */
class H2TextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontH2", FontRamp.H2, "#212121", "20.0", "semibold", themeStyle)

/** The style "FontH3". */
class H3TextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontH3", FontRamp.H3, "#212121", "18.0", "semibold", themeStyle)

/** The style "FontH4". */
class H4TextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontH4", FontRamp.H4, "#212121", "16.0", "semibold", themeStyle)

/** The style "FontBody". */
class BodyTextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontBody", FontRamp.Body, "#212121", "14.0", "regular", themeStyle)

/** The style "FontSubtle". */
class SubtleTextStyle(themeStyle: ThemeStyle? = null) : TextStyle("FontSubtle", FontRamp.Subtle, "#616161", "12.0", "regular", themeStyle)

/** The style "FontLink": its default color is the branded link color when the provider has one. */
class LinkTextStyle(colorProvider: IBrandedColorProvider?, themeStyle: ThemeStyle? = null) : TextStyle(
    "FontLink", FontRamp.Link,
    colorProvider?.getColor(IPETheme.BrandedColor.LINK_COLOR)?.let { ColorUtils.toHexString(it) } ?: "#1565c0",
    "14.0", "regular", themeStyle
)
