/*
 * Converts color strings to color ints and color ints back to hex strings, returning null instead
 * of throwing when a string cannot be parsed.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.graphics.Color

class ColorUtils {
    companion object {

        // If parsing fails, it will return null
        fun parseColorOrNull(color: String): Int? {
            // Blank input returns null before Color.parseColor is ever called.
            if (color.isBlank()) {
                return null
            }
            return try {
                Color.parseColor(color)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Produces a lowercase #rrggbb string and drops alpha; e.g. 0x800A0BFF gives "#0a0bff".
         */
        fun toHexString(colorInt: Int): String {
            val r = Color.red(colorInt).coerceIn(0, 255)
            val g = Color.green(colorInt).coerceIn(0, 255)
            val b = Color.blue(colorInt).coerceIn(0, 255)
            // Format each component of the color as two-digit hexadecimal
            return "#" + r.toString(16).padStart(2, '0') + g.toString(16).padStart(2, '0') + b.toString(16).padStart(2, '0')
        }
    }
}
