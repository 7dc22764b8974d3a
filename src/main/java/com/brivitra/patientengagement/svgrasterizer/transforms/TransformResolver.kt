/*
 * Parses an SVG transform list into one Android Matrix and makes it the canvas's current matrix. A
 * regex pulls out each function and its arguments. toMatrix turns each function into a single
 * matrix, and these are pre-concatenated onto a translation to the drawing rect's origin. Any
 * unreadable text, bad number or unsupported function rejects the whole list and leaves the canvas
 * unchanged. scaleLength reads the matrix that resolve stored, so resolve must run first for an
 * element's lengths to be scaled by its own transform.
 */
package com.brivitra.patientengagement.svgrasterizer.transforms

import android.graphics.Matrix
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas

/**
 * Turns SVG transform lists such as "translate(10 5) scale(2)" into a [Matrix].
 */
object TransformResolver {
    /**
     * Captures a function name and the raw text inside its parentheses; the argument text always
     * stops at the first ')'.
     */
    private val functionRegex = Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)")
    /**
     * Arguments may be split by whitespace, commas or both, so "10, 5", "10,5" and "10 5" all give
     * [10, 5].
     */
    private val separatorRegex = Regex("[\\s,]+")

    /**
     * Returns the matrix mapping element coordinates onto the canvas, starting at the drawing
     * rect's origin, or an error for a transform that can't be read. The matrix also becomes the
     * canvas's current one.
     */
    fun resolve(transform: String?, canvas: SvgCanvas, drawingRect: Rect): Pair<Matrix?, String?> {
        val matrix = Matrix()
        // Starting from the rect's origin makes element point (0,0) land on drawingRect's top-left
        // corner.
        matrix.setTranslate(drawingRect.left.toFloat(), drawingRect.top.toFloat())
        if (!transform.isNullOrBlank()) {
            var end = 0
            for (match in functionRegex.findAll(transform)) {
                // Only commas and whitespace may sit before a function. Text such as "foo
                // translate(1)" fails the whole list.
                if (transform.substring(end, match.range.first).replace(",", "").isNotBlank()) {
                    return Pair(null, "Invalid transform: $transform")
                }
                end = match.range.last + 1
                val name = match.groupValues[1]
                // A non-numeric argument returns from resolve itself, not only from the lambda, so
                // no later function is applied.
                val args = match.groupValues[2].trim().split(separatorRegex).filter { it.isNotEmpty() }
                    .map { it.toFloatOrNull() ?: return Pair(null, "Invalid transform value: ${match.value}") }
                val step = toMatrix(name, args) ?: return Pair(null, "Unsupported transform: ${match.value}")
                // preConcat makes later functions act on the point first, which gives SVG's
                // right-to-left order. For "translate(10 5) scale(2)" with the rect at (0,0),
                // point (1,1) scales to (2,2) and then moves to (12,7).
                matrix.preConcat(step)
            }
            // Catches leftover text after the last function, such as a trailing "scale" without
            // parentheses.
            if (transform.substring(end).isNotBlank()) {
                return Pair(null, "Invalid transform: $transform")
            }
        }
        // Only a list that parsed completely gets here, so on any error the canvas keeps its
        // previous matrix.
        canvas.matrix = matrix
        return Pair(matrix, null)
    }

    private fun toMatrix(name: String, args: List<Float>): Matrix? {
        val m = Matrix()
        when (name) {
            "matrix" -> {
                if (args.size != 6) return null
                // SVG's matrix(a b c d e f) lists values by column, while setValues takes rows. So
                // a, c, e form the first row, b, d, f the second, and 0 0 1 the last.
                m.setValues(floatArrayOf(args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f))
            }
            "translate" -> {
                if (args.size !in 1..2) return null
                // A missing y defaults to 0, so translate(5) moves only along x.
                m.setTranslate(args[0], args.getOrElse(1) { 0f })
            }
            "scale" -> {
                if (args.size !in 1..2) return null
                // A missing y repeats x, so scale(2) scales both axes by 2.
                m.setScale(args[0], args.getOrElse(1) { args[0] })
            }
            "rotate" -> {
                when (args.size) {
                    1 -> m.setRotate(args[0])
                    // With three arguments the rotation turns about (cx, cy). Two arguments are
                    // rejected.
                    3 -> m.setRotate(args[0], args[1], args[2])
                    else -> return null
                }
            }
            "skewX" -> {
                if (args.size != 1) return null
                // The skew factor is the tangent of the angle in degrees, so skewX(45) shifts x by
                // about 1 per unit of y.
                m.setSkew(Math.tan(Math.toRadians(args[0].toDouble())).toFloat(), 0f)
            }
            "skewY" -> {
                if (args.size != 1) return null
                m.setSkew(0f, Math.tan(Math.toRadians(args[0].toDouble())).toFloat())
            }
            else -> return null
        }
        return m
    }

    /**
     * Scales a length given in element units, such as a stroke width, by the canvas's current
     * transform.
     */
    fun scaleLength(length: Float, viewBox: Rect, canvas: SvgCanvas): Float {
        // mapRadius gives the mean radius of a circle of this length after the current matrix maps
        // it; translation has no effect. Under a uniform scale(2), a stroke width of 1 becomes 2.
        return canvas.matrix.mapRadius(length)
    }
}
