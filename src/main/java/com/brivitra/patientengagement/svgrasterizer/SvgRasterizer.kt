package com.brivitra.patientengagement.svgrasterizer

/**
 * Entry point of the SVG rasterizer.
 */
object SvgRasterizer {
    /**
     * The rasterizer is built in and draws with android.graphics, so it is always available.
     */
    @JvmStatic
    fun isAvailable(): Boolean = true
}
