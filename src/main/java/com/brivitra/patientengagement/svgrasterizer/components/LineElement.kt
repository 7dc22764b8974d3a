/*
 * Builds an open two-point path from (x1, y1) to (x2, y2); every coordinate is required, so it
 * never reports an error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class LineElement(id: String?, private val x1: Float, private val y1: Float,
                           private val x2: Float, private val y2: Float, attributes: SvgAttributes) : ShapeElement(id, attributes) {

    override fun buildPath(): Pair<Path?, String?> {
        val path = Path()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        return Pair(path, null)
    }
}
