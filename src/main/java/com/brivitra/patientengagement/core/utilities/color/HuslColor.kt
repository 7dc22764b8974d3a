package com.brivitra.patientengagement.core.utilities.color

/**
 * A color in HSLuv: hue 0..360, saturation and lightness 0..100.
 */
data class HuslColor(val hue: Double, val saturation: Double, val lightness: Double)
