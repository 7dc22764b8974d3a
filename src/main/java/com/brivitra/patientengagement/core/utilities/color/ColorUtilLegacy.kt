/*
 * Works on packed ARGB ints through androidx ColorUtils. blend clamps its ratio, so 0.25 gives 75%
 * background. lighten and darken blend toward white or black and then restore the input's alpha.
 * resolveColor picks between the wp_White and wp_Black resources using isColorDark.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getColorCompat
import androidx.core.graphics.ColorUtils as AndroidColorUtils

/**
 * The color rules behind [ColorUtil].
 */
internal object ColorUtilLegacy {
    /**
     * Matches both "rgb(" and "rgba(", so either form accepts three or four parts.
     */
    private val rgbRegex = Regex("rgba?\\(([^)]*)\\)")

    /** Mixes [overlayColor] over [backgroundColor]; ratio 0 gives the background, 1 the overlay. */
    fun blend(overlayColor: Int, backgroundColor: Int, ratio: Float): Int =
        AndroidColorUtils.blendARGB(backgroundColor, overlayColor, ratio.coerceIn(0f, 1f))

    /** The readable text color on [color]: wp_White on dark colors, wp_Black otherwise. */
    fun resolveColor(context: Context, color: Int): Int =
        context.resources.getColorCompat(if (isColorDark(context, color)) R.color.wp_White else R.color.wp_Black)

    /** True when white text contrasts more with [color] than black text does. */
    fun isColorDark(context: Context, color: Int): Boolean {
        // calculateContrast needs an opaque background, so the alpha is forced to 255 first.
        val opaque = AndroidColorUtils.setAlphaComponent(color, 255)
        val white = context.resources.getColorCompat(R.color.wp_White)
        val black = context.resources.getColorCompat(R.color.wp_Black)
        return AndroidColorUtils.calculateContrast(white, opaque) > AndroidColorUtils.calculateContrast(black, opaque)
    }

    /** Moves [color] toward white by [factor] (0..1). */
    fun lighten(color: Int, factor: Float): Int =
        AndroidColorUtils.setAlphaComponent(blend(Color.WHITE, color, factor), Color.alpha(color))

    /** Moves [color] toward black by [factor] (0..1). */
    fun darken(color: Int, factor: Float): Int =
        AndroidColorUtils.setAlphaComponent(blend(Color.BLACK, color, factor), Color.alpha(color))

    /**
     * Parses a CSS color: "#rgb", "#rrggbb", "#rrggbbaa", "rgb(r, g, b)", "rgba(r, g, b, a)" or a
     * color name. Returns null for anything else.
     */
    fun parseColor(rgbaString: String?): Int? {
        // Trimming and lower-casing let "RGB( 1, 2, 3 )" and " #ABC" parse.
        val value = rgbaString?.trim()?.lowercase() ?: return null
        return try {
            val rgb = rgbRegex.matchEntire(value)
            when {
                rgb != null -> {
                    val parts = rgb.groupValues[1].split(",").map { it.trim() }
                    // Any other count returns null from parseColor itself, not only from the when.
                    if (parts.size !in 3..4) return null
                    // The alpha part is a 0..1 fraction: 0.5 becomes 127 after truncation.
                    val alpha = if (parts.size == 4) (parts[3].toFloat() * 255).toInt().coerceIn(0, 255) else 255
                    // Channels must be whole numbers: "12.5" throws NumberFormatException and so
                    // yields null.
                    Color.argb(alpha, parts[0].toInt().coerceIn(0, 255), parts[1].toInt().coerceIn(0, 255), parts[2].toInt().coerceIn(0, 255))
                }
                // "#abc" doubles each digit to "#aabbcc".
                value.length == 4 && value[0] == '#' ->
                    Color.parseColor("#${value[1]}${value[1]}${value[2]}${value[2]}${value[3]}${value[3]}")
                // "#rrggbbaa" is reordered to "#aarrggbb", the order in which Color.parseColor
                // reads eight digits.
                value.length == 9 && value[0] == '#' ->
                    Color.parseColor("#${value.substring(7)}${value.substring(1, 7)}")
                else -> Color.parseColor(value)
            }
        } catch (_: Exception) {
            // Any failure, such as an unknown name or a bad number, gives null instead of an
            // exception.
            null
        }
    }
}
