/*
 * Turns a circle's centre and radius into a clockwise Android circle path, or returns no path and
 * "Missing property" when any of the three values is absent.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class CircleElement(id: String?, private val cx: Float?, private val cy: Float?,
                             private val radius: Float?, attributes: SvgAttributes) : ShapeElement(id, attributes) {
    override fun buildPath(): Pair<Path?, String?> {
        if (cx == null || cy == null || radius == null) {
            return Pair(null, "Missing property")
        }
        val path = Path()
        path.addCircle(cx, cy, radius, Path.Direction.CW)
        return Pair(path, null)
    }
}
