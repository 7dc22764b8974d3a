package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.transforms.TransformResolver
import kotlin.math.max

/**
 * Holds fill and stroke Paint objects resolved from SVG presentation attributes,
 * along with any parsing error encountered while creating them.
 */
class PresentationPaint(
    private val fillPaint: Paint?,
    private val strokePaint: Paint?,
    val error: String?,
) {

    /**
     * Fill comes before stroke, so drawing in list order puts the stroke on top of the fill.
     */
    fun getPaints(): List<Paint> {
        val paints = mutableListOf<Paint>()
        if (fillPaint != null) paints.add(fillPaint)
        if (strokePaint != null) paints.add(strokePaint)
        return paints
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresentationPaint) return false
        if (fillPaint != other.fillPaint) return false
        if (strokePaint != other.strokePaint) return false
        if (error != other.error) return false
        return true
    }

    override fun hashCode(): Int {
        var result = fillPaint?.hashCode() ?: 0
        result = 31 * result + (strokePaint?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        return "PresentationPaint(fill=$fillPaint, stroke=$strokePaint, error=$error)"
    }

    companion object {

        /**
         * Parses an SVG color string (hex or keyword) into an ARGB int.
         * Returns a pair of the color (or null) and an optional error message.
         */
        private fun parseColor(colorString: String?): Pair<Int?, String?> {
            // Blank input gives black with no error, "none" gives a null color with no error, and
            // currentColor is always black.
            var color = Color.BLACK

            if (colorString.isNullOrBlank()) {
                return Pair(color, null)
            }

            // Handle no color
            if (colorString == "none") {
                return Pair(null, null)
            }

            // Keyword parsing
            if (colorString == "currentColor") {
                return Pair(Color.BLACK, null)
            }

            // Hex color parsing
            try {
                // #RGB colors
                color = if (colorString.length == 4 && colorString[0] == '#') {
                    // Three-digit hex is expanded by doubling each digit for Color.parseColor,
                    // e.g. "#f0a" becomes "#ff00aa".
                    val rByte = colorString[1]
                    val gByte = colorString[2]
                    val bByte = colorString[3]
                    Color.parseColor("${colorString[0]}$rByte$rByte$gByte$gByte$bByte$bByte")
                } else {
                    // Check if color string is valid
                    Color.parseColor(colorString)
                }

                return Pair(color, null)
            } catch (e: Exception) {
                // Color.parseColor throws on unknown names or bad hex; the message is returned in
                // place of a color.
                return Pair(null, "Invalid Color: " + e.message)
            }
        }

        /**
         * Creates PresentationPaint with Paint objects (fill and stroke)
         * based on the provided SvgAttributes.
         * Also handles any parsing errors.
         * If there are any parsing errors, those will be returned along with null Paint objects.
         */
        fun createPaint(
            canvas: SvgCanvas,
            viewBox: Rect,
            attributes: SvgAttributes,
        ): PresentationPaint {
            // ----- STROKE ----- //
            var strokePaint: Paint? = null
            // Only allow strokePaint if attribute exists
            if (!attributes.stroke.isNullOrBlank()) {
                // A stroke parse error returns at once with both paints null, so the fill is never
                // evaluated.
                val strokeColor = parseColor(attributes.stroke)
                val (_, strokeError) = strokeColor
                if (strokeError != null) {
                    return PresentationPaint(null, null, strokeError)
                }

                // A null color here means "none": no stroke paint is made, and this is not an
                // error.
                if (strokeColor.first != null) {
                    strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    strokePaint.let { paint ->
                        paint.color = strokeColor.first!!
                        paint.style = Paint.Style.STROKE

                        // Non-numeric widths such as "2px" fall back to 1, and the width is scaled
                        // from viewBox units to canvas pixels.
                        val strokeW = attributes.strokeWidth?.toFloatOrNull() ?: 1f
                        paint.strokeWidth = TransformResolver.scaleLength(strokeW, viewBox, canvas)

                        // The miter limit defaults to 4 and is clamped to at least 1.
                        paint.strokeMiter = max(1f, attributes.strokeMiterlimit?.toFloatOrNull() ?: 4f)

                        // Any missing or unrecognized cap or join falls back to BUTT or MITER.
                        paint.strokeCap =
                            when (attributes.strokeLinecap?.lowercase()) {
                                "square" -> Paint.Cap.SQUARE
                                "round" -> Paint.Cap.ROUND
                                else -> Paint.Cap.BUTT
                            }

                        paint.strokeJoin =
                            when (attributes.strokeLinejoin?.lowercase()) {
                                "bevel" -> Paint.Join.BEVEL
                                "round" -> Paint.Join.ROUND
                                else -> Paint.Join.MITER
                            }
                    }
                }
            }

            // ----- FILL ----- //
            var fillPaint: Paint? = null
            // Only allow fillPaint if attribute exists
            if (!attributes.fill.isNullOrBlank()) {
                val fillColor = parseColor(attributes.fill)
                val (_, fillError) = fillColor
                if (fillError != null) {
                    return PresentationPaint(null, null, fillError)
                }

                if (fillColor.first != null) {
                    fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { paint ->
                        paint.color = fillColor.first!!
                        paint.style = Paint.Style.FILL
                    }
                }
            }

            // Apply default black fillPaint if neither stroke or fill exist
            if (strokePaint == null && fillPaint == null && attributes.fill?.lowercase() != "none") {
                fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    style = Paint.Style.FILL
                }
            }

            // Opacity
            if (!attributes.opacity.isNullOrBlank()) {
                // Opacity 0.5 gives alpha 127, and this replaces any alpha taken from the color on
                // both paints.
                val alpha = (255 * (attributes.opacity?.toFloatOrNull() ?: 1f)).toInt().coerceIn(0, 255)
                strokePaint?.alpha = alpha
                fillPaint?.alpha = alpha
            }
            if (!attributes.fillOpacity.isNullOrBlank()) {
                // fill-opacity multiplies the fill's alpha so far, so opacity 0.5 with
                // fill-opacity 0.8 gives 127 * 0.8 = 101.
                val fillOpacity = attributes.fillOpacity?.toFloatOrNull() ?: 1f
                fillPaint?.let { it.alpha = (it.alpha * fillOpacity).toInt().coerceIn(0, 255) }
            }

            return PresentationPaint(fillPaint, strokePaint, null)
        }
    }
}
