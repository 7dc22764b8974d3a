/*
 * Turns an SVG endpoint arc into cubic Bézier segments. addArc finds the ellipse centre, start
 * angle and sweep from the end points, radii, rotation and flags. It then cuts the sweep into
 * equal steps of at most 90 degrees and appends one cubicTo per step. angle gives the signed angle
 * between two vectors.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Adds SVG endpoint arcs to a path as cubic Bézier segments of at most 90 degrees each
 * (SVG 1.1 implementation notes F.6.5 and F.6.6).
 */
internal class ArcProvider {

    fun addArc(path: Path, x0: Float, y0: Float, rxIn: Float, ryIn: Float, xAxisRotation: Float,
               largeArcFlag: Float, sweepFlag: Float, x: Float, y: Float) {
        // Equal end points draw nothing, and this return also keeps den above zero further down.
        if (x0 == x && y0 == y) return
        var rx = abs(rxIn.toDouble())
        var ry = abs(ryIn.toDouble())
        // A zero radius turns the arc into a straight line.
        if (rx == 0.0 || ry == 0.0) {
            path.lineTo(x, y)
            return
        }
        val phi = Math.toRadians(xAxisRotation.toDouble())
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        val dx2 = (x0 - x) / 2.0
        val dy2 = (y0 - y) / 2.0
        val x1p = cosPhi * dx2 + sinPhi * dy2
        val y1p = -sinPhi * dx2 + cosPhi * dy2

        // Radii too small to reach the end point are scaled up
        val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        // From (0,0) to (10,0) with both radii 1, x1p is -5 and lambda is 25, so both radii become
        // 5.
        if (lambda > 1) {
            rx *= sqrt(lambda)
            ry *= sqrt(lambda)
        }

        val num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
        val den = rx * rx * y1p * y1p + ry * ry * x1p * x1p
        // After scaling, rounding can leave num slightly negative; the clamp keeps sqrt from
        // giving NaN.
        var coef = sqrt(maxOf(0.0, num / den))
        if ((largeArcFlag != 0f) == (sweepFlag != 0f)) coef = -coef
        val cxp = coef * (rx * y1p / ry)
        val cyp = coef * -(ry * x1p / rx)
        val cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
        val cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0

        val theta1 = angle(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
        var delta = angle((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry) % (2 * PI)
        if (sweepFlag == 0f && delta > 0) delta -= 2 * PI
        // From (0,0) to (10,0) with radii 5: the centre is (5,0), theta1 is π, and delta is π with
        // sweep 1 or -π with sweep 0.
        if (sweepFlag != 0f && delta < 0) delta += 2 * PI

        // A delta of π gives 2 steps of π/2, and t is about 0.552 for each.
        val segments = maxOf(1, ceil(abs(delta) / (PI / 2)).toInt())
        val step = delta / segments
        val t = 4.0 / 3.0 * tan(step / 4)
        var angle = theta1
        for (i in 0 until segments) {
            val cos1 = cos(angle)
            val sin1 = sin(angle)
            val cos2 = cos(angle + step)
            val sin2 = sin(angle + step)
            // Unit-circle control points, then scaled by the radii, rotated and moved to the centre
            val p = doubleArrayOf(
                cos1 - t * sin1, sin1 + t * cos1,
                cos2 + t * sin2, sin2 - t * cos2,
                cos2, sin2
            )
            val out = FloatArray(6)
            for (j in 0 until 3) {
                val ex = p[2 * j] * rx
                val ey = p[2 * j + 1] * ry
                out[2 * j] = (cosPhi * ex - sinPhi * ey + cx).toFloat()
                out[2 * j + 1] = (sinPhi * ex + cosPhi * ey + cy).toFloat()
            }
            // The last segment ends exactly at the target, so rounding leaves no gap before the
            // next command.
            if (i == segments - 1) {
                out[4] = x
                out[5] = y
            }
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5])
            angle += step
        }
    }

    private fun angle(ux: Double, uy: Double, vx: Double, vy: Double): Double {
        val len = sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy)
        var a = acos((ux * vx + uy * vy) / len).let { if (it.isNaN()) 0.0 else it }
        // A negative cross product makes the angle negative; a NaN from acos counts as 0.
        if (ux * vy - uy * vx < 0) a = -a
        return a
    }
}
