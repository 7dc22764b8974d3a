/*
 * Builds a clockwise oval path from a centre and two radii, or returns "Missing property" when any
 * value is absent.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class EllipseElement(id: String?, private val cx: Float?, private val cy: Float?,
                              private val rx: Float?, private val ry: Float?, attributes: SvgAttributes) : ShapeElement(id, attributes) {
    override fun buildPath(): Pair<Path?, String?> {
        if (cx == null || cy == null || rx == null || ry == null) {
            return Pair(null, "Missing property")
        }
        val path = Path()
        // The bounds run from the centre minus each radius to the centre plus it: cx=50, cy=40,
        // rx=20, ry=10 gives the box 30,30 to 70,50.
        path.addOval(cx - rx, cy - ry, cx + rx, cy + ry, Path.Direction.CW)
        return Pair(path, null)
    }
}
