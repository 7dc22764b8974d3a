/*
 * Both directions go through CIE XYZ and Luv. colorToHusl linearises the channels, maps them to
 * XYZ with mInv, then derives lightness, chroma and hue; huslToColor reverses these steps.
 * Saturation is the chroma as a percentage of maxChroma, the widest chroma sRGB allows at that
 * lightness and hue.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.graphics.Color
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Converts between color ints and HSLuv ([HuslColor]), the human-friendly HSL whose lightness
 * matches perceived lightness (sRGB, D65).
 */
object ColorConverter {
    /**
     * Maps XYZ to linear sRGB, one channel per row; mInv does the reverse.
     */
    private val m = arrayOf(
        doubleArrayOf(3.240969941904521, -1.537383177570093, -0.498610760293),
        doubleArrayOf(-0.96924363628087, 1.87596750150772, 0.041555057407175),
        doubleArrayOf(0.055630079696993, -0.20397695888897, 1.056971514242878)
    )
    private val mInv = arrayOf(
        doubleArrayOf(0.41239079926595, 0.35758433938387, 0.18048078840183),
        doubleArrayOf(0.21263900587151, 0.71516867876775, 0.072192315360733),
        doubleArrayOf(0.019330818715591, 0.11919477979462, 0.95053215224966)
    )
    /**
     * Subtracted from the chromaticities in colorToHusl and added back in huslToColor.
     */
    private const val refU = 0.19783000664283
    private const val refV = 0.46831999493879
    private const val kappa = 903.2962962
    /**
     * A y at or below epsilon takes the linear lightness y * kappa instead of the cube root.
     */
    private const val epsilon = 0.0088564516

    @JvmStatic
    fun colorToHusl(color: Int): HuslColor {
        // Alpha is dropped, and each channel is linearised with the sRGB transfer curve.
        val rgb = doubleArrayOf(Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0)
            .map { if (it > 0.04045) ((it + 0.055) / 1.055).pow(2.4) else it / 12.92 }
        val x = dot(mInv[0], rgb)
        val y = dot(mInv[1], rgb)
        val z = dot(mInv[2], rgb)
        val l = if (y <= epsilon) y * kappa else 116 * cbrt(y) - 16
        // Black returns early, which also avoids dividing by a zero divider.
        if (l < 1e-8) return HuslColor(0.0, 0.0, 0.0)
        val divider = x + 15 * y + 3 * z
        val u = 13 * l * (4 * x / divider - refU)
        val v = 13 * l * (9 * y / divider - refV)
        val c = hypot(u, v)
        // Greys have near-zero chroma, so their hue is set to 0 rather than taken from atan2
        // noise.
        var h = if (c < 1e-8) 0.0 else Math.toDegrees(atan2(v, u))
        if (h < 0) h += 360
        val s = if (l > 99.9999999) 0.0 else c / maxChroma(l, h) * 100
        return HuslColor(h, s, l)
    }

    @JvmStatic
    fun huslToColor(husl: HuslColor): Int {
        // Lightness and saturation are clamped; hue is not, since sin and cos wrap any angle.
        val l = husl.lightness.coerceIn(0.0, 100.0)
        if (l > 99.9999999) return Color.WHITE
        if (l < 1e-8) return Color.BLACK
        val c = maxChroma(l, husl.hue) / 100 * husl.saturation.coerceIn(0.0, 100.0)
        val hRad = Math.toRadians(husl.hue)
        val u = cos(hRad) * c
        val v = sin(hRad) * c
        val varU = u / (13 * l) + refU
        val varV = v / (13 * l) + refV
        // A lightness of 8 matches y = epsilon, because kappa * epsilon is about 8, so these
        // branches invert the two in colorToHusl.
        val y = if (l <= 8) l / kappa else ((l + 16) / 116).pow(3)
        val x = 0 - (9 * y * varU) / ((varU - 4) * varV - varU * varV)
        val z = (9 * y - 15 * varV * y - varV * x) / (3 * varV)
        val xyz = listOf(x, y, z)
        // Rounding can land just outside 0..255, hence the clamp. The result is always opaque.
        val channels = m.map { row ->
            val linear = dot(row, xyz)
            val srgb = if (linear <= 0.0031308) 12.92 * linear else 1.055 * linear.pow(1 / 2.4) - 0.055
            (srgb * 255).roundToInt().coerceIn(0, 255)
        }
        return Color.rgb(channels[0], channels[1], channels[2])
    }

    /** Background colors are plain opaque HSLuv colors. */
    @JvmStatic
    fun huslToBackgroundColor(husl: HuslColor): Int = huslToColor(husl)

    private fun dot(a: DoubleArray, b: List<Double>): Double = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    // The largest chroma at lightness l and hue h that stays inside sRGB.
    private fun maxChroma(l: Double, h: Double): Double {
        val hRad = Math.toRadians(h)
        var min = Double.MAX_VALUE
        val sub1 = (l + 16).pow(3) / 1560896
        val sub2 = if (sub1 > epsilon) sub1 else l / kappa
        // Each row paired with t = 0 or 1 is one edge of the gamut, where a channel reaches 0 or
        // 1, taken as a line in the u-v plane. length is where the hue ray meets that line, and
        // the nearest non-negative crossing is the limit.
        for (row in m) {
            for (t in 0..1) {
                val top1 = (284517 * row[0] - 94839 * row[2]) * sub2
                val top2 = (838422 * row[2] + 769860 * row[1] + 731718 * row[0]) * l * sub2 - 769860 * t * l
                val bottom = (632260 * row[2] - 126452 * row[1]) * sub2 + 126452 * t
                val slope = top1 / bottom
                val intercept = top2 / bottom
                val length = intercept / (sin(hRad) - slope * cos(hRad))
                if (length >= 0) min = minOf(min, length)
            }
        }
        return min
    }
}
