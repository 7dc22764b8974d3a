/*
 * Checks the color helpers under Robolectric. They pick a readable black or white foreground for a
 * background, move a color toward white or black by a fraction, and parse CSS-style color strings
 * into ARGB ints, returning null for text that is no color.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.app.Application
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ColorUtilTest {

    @Test
    fun readableColorContrastsWithTheBackground() {
        val context = RuntimeEnvironment.getApplication()
        // A mid blue gets white; a pale tint and pure yellow, both bright, get black.
        assertEquals(Color.WHITE, ColorUtil.resolveColor(context, Color.parseColor("#246fb5")))
        assertEquals(Color.BLACK, ColorUtil.resolveColor(context, Color.parseColor("#edf3f9")))
        assertEquals(Color.BLACK, ColorUtil.resolveColor(context, Color.YELLOW))
    }

    @Test
    fun lightenAndDarkenMoveTowardWhiteAndBlack() {
        // Lightening black by 0.5 gives 127 per channel, since 255 × 0.5 = 127.5 is truncated, not
        // rounded. A fraction of 1 lands exactly on white.
        assertEquals(Color.rgb(127, 127, 127), ColorUtil.lighten(Color.BLACK, 0.5f))
        assertEquals(Color.rgb(100, 50, 0), ColorUtil.darken(Color.rgb(200, 100, 0), 0.5f))
        assertEquals(Color.WHITE, ColorUtil.lighten(Color.BLUE, 1f))
    }

    @Test
    fun cssColorsParse() {
        // Alpha 0.5 becomes 127 by the same truncation. The three-digit form doubles each digit,
        // and the eight-digit form carries alpha in its last two digits.
        assertEquals(Color.argb(127, 255, 0, 0), ColorUtil.parseColor("rgba(255, 0, 0, 0.5)"))
        assertEquals(Color.rgb(0xff, 0x00, 0xaa), ColorUtil.parseColor("#f0a"))
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), ColorUtil.parseColor("#11223380"))
        assertNull(ColorUtil.parseColor("not-a-color"))
    }
}
