/*
 * Parses a points list into coordinate pairs once, at construction. buildPath then starts at the
 * first point, draws a line to each following point and closes the path back to the start.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class PolylineElement(id: String?, pointsText: String, attributes: SvgAttributes) : ShapeElement(id, attributes) {
    private val points = ArrayList<Pair<Float, Float>>()

    init {
        // Values are split on spaces and commas and taken as x,y pairs; an odd last value is
        // dropped.
        val values = pointsText.trim().split(Regex("[\\s,]+"))
        for (i in 0 until values.count() - 1 step 2) {
            // Unparsable values become 0: for "0,0 10,0 10 10" the pairs are (0,0), (10,0) and
            // (10,10).
            val x = values[i].toFloatOrNull() ?: 0f
            val y = values[i + 1].toFloatOrNull() ?: 0f
            points.add(Pair(x, y))
        }
    }

    override fun buildPath(): Pair<Path?, String?> {
        // Blank text splits into one empty value, and a single value is dropped as odd, so in both
        // cases no pair is made and this branch is taken.
        if (points.isEmpty()) {
            return Pair(null, "Missing property")
        }
        val path = Path()
        path.moveTo(points.first().first, points.first().second)
        for (i in 1 until points.size) {
            path.lineTo(points[i].first, points[i].second)
        }
        path.close()
        return Pair(path, null)
    }
}
