/*
 * Turns a rect's position, size and corner radii into a clockwise rounded-rectangle Path,
 * returning an error message instead of a path when width or height is missing.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.RectF

/**
 * Represents an SVG <code>rect</code> element with support for rounded corners
 */
internal class RoundRectElement(
    id: String?,
    private val x: Float,
    private val y: Float,
    private val width: Float?,
    private val height: Float?,
    private val rx: Float,
    private val ry: Float,
    attributes: SvgAttributes,
) : ShapeElement(id, attributes) {

    override fun buildPath(): Pair<Path?, String?> {
        if (width == null || height == null) {
            return Pair(null, "Missing property")
        }

        val path = Path()
        // Right and bottom edges are offsets from x and y, so x=10 with width=20 spans 10 to 30.
        val rect = RectF(x, y, x + width, y + height)
        path.addRoundRect(rect, rx, ry, Path.Direction.CW)
        return Pair(path, null)
    }

}
