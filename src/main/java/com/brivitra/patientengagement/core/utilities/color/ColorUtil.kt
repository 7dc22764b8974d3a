/*
 * Exposes color helpers as static methods for Java callers. Most of them pass straight through to
 * ColorUtilLegacy, while the two lookups by resource ID are done here and fall back when the
 * context is missing or the lookup fails.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color

import com.brivitra.patientengagement.core.compat.getColorCompat

/**
 * Compatibility facade for color utilities.
 */
internal object ColorUtil {
    @JvmStatic
    fun blend(overlayColor: Int, backgroundColor: Int, ratio: Float): Int = ColorUtilLegacy.blend(overlayColor, backgroundColor, ratio)

    /**
     * A null context yields Color.BLACK rather than null, so callers always get a color they can
     * draw with.
     */
    @JvmStatic
    fun getColor(context: Context?, id: Int): Int = context?.getColor(id) ?: Color.BLACK

    @JvmStatic
    fun getColorOrNull(context: Context?, id: Int): Int? {
        // Returns null both for a null context and for any failure thrown by the lookup, such as
        // an unknown resource ID.
        return try {
            context?.resources?.getColorCompat(id)
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun resolveColor(context: Context, color: Int): Int = ColorUtilLegacy.resolveColor(context, color)

    @JvmStatic
    fun isColorDark(context: Context, color: Int): Boolean = ColorUtilLegacy.isColorDark(context, color)

    @JvmStatic
    fun lighten(color: Int, factor: Float): Int = ColorUtilLegacy.lighten(color, factor)

    @JvmStatic
    fun parseColor(rgbaString: String?): Int? = ColorUtilLegacy.parseColor(rgbaString)

    @JvmStatic
    fun darken(color: Int, factor: Float): Int = ColorUtilLegacy.darken(color, factor)
}
