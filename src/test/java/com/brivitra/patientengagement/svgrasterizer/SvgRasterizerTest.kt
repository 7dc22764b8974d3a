/*
 * Parses small SVG documents from strings with SvgParser and wraps them in SvgFile. It renders an
 * element or a symbol by id, then checks the result's bitmap pixel by pixel, along with the errors
 * it collected. Native graphics mode makes the bitmaps really drawn, so pixel colors can be read.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class SvgRasterizerTest {

    private fun file(svg: String) = SvgFile(SvgParser(svg.byteInputStream()))

    /**
     * Colors are compared as hex strings, so a failure shows both ARGB values and names the pixel.
     */
    private fun assertPixel(bitmap: Bitmap, x: Int, y: Int, color: Int) =
        assertEquals("pixel ($x, $y)", Integer.toHexString(color), Integer.toHexString(bitmap.getPixel(x, y)))

    @Test
    fun shapesAreDrawnWhereTheyAre() {
        // Drawn at twice the viewBox size: rect with a blue stroke, red circle, green arc path,
        // a polygon whose points use commas and a group transform.
        val svg = """<svg id="shapes" viewBox="0 0 50 50">
            <rect x="2" y="2" width="20" height="20" fill="#ffff00" stroke="#0000ff" stroke-width="4"/>
            <circle cx="37" cy="12" r="8" fill="red"/>
            <path d="M5 37.5 A7.5 7.5 0 0 1 20 37.5 Z " fill="#00ff00"/>
            <g transform="translate(25 25)"><polygon points="5,5 20,5 20,20 5,20" fill="#000000"/></g>
        </svg>"""
        // At scale 2, the 50-unit viewBox gives a 100-pixel bitmap.
        val result = SvgFile(SvgParser(svg.byteInputStream()), 2f).render("shapes")
        assertEquals(emptyList<String>(), result.errors)
        val bitmap = result.bitmap!!
        assertEquals(100, bitmap.width)
        assertPixel(bitmap, 24, 24, Color.YELLOW)   // rect fill
        // A stroke of width 4 centered on the edge at x=2 covers x 0 to 4 in user units, which is
        // 0 to 8 px after scaling. Pixel 4 lies inside it.
        assertPixel(bitmap, 4, 24, Color.BLUE)      // rect stroke, 8 px wide after scaling
        assertPixel(bitmap, 74, 24, Color.RED)      // circle
        // The arc runs from x 5 to 20 around the center (12.5, 37.5) with radius 7.5. Pixel (25,
        // 66) is at (12.5, 33) in user units, inside the upper half. Pixel (25, 84) is at y 42,
        // below the center, so it stays empty.
        assertPixel(bitmap, 25, 66, Color.GREEN)    // upper half-disc arc path, with trailing space
        assertPixel(bitmap, 25, 84, Color.TRANSPARENT)
        // The polygon spans 5 to 20 units and is moved by 25, giving 30 to 45 units, or 60 to 90
        // px. Pixel (80, 80) falls inside.
        assertPixel(bitmap, 80, 80, Color.BLACK)    // polygon under the group transform
        assertPixel(bitmap, 60, 2, Color.TRANSPARENT)
        assertPixel(bitmap, 98, 60, Color.TRANSPARENT)
    }

    @Test
    fun eachSymbolOfALibraryIsItsOwnBitmap() {
        val svgFile = file("""<svg xmlns="http://www.w3.org/2000/svg">
            <symbol id="menuHome" viewBox="10 10 20 20"><rect x="10" y="10" width="10" height="20" fill="#ff0000"/></symbol>
            <symbol id="other" viewBox="0 0 8 8"><circle cx="4" cy="4" r="4" fill="#0000ff"/></symbol>
        </svg>""")
        assertEquals(setOf("menuHome", "other"), svgFile.getSymbols().keys)
        val home = svgFile.render("menuHome").bitmap!!
        // The viewBox origin (10, 10) lands on the bitmap's corner: left half red, right empty
        assertEquals(20, home.width)
        assertPixel(home, 2, 10, Color.RED)
        assertPixel(home, 15, 10, Color.TRANSPARENT)
        assertPixel(svgFile.render("other").bitmap!!, 4, 4, Color.BLUE)
    }

    @Test
    fun malformedPathDataIsReportedAndTheRestStillDrawn() {
        val result = file("""<svg id="bad" viewBox="0 0 10 10">
            <path d="M0 0 L10 0 L10 X" fill="#ff0000"/>
            <rect x="0" y="5" width="10" height="5" fill="#00ff00"/>
        </svg>""").render("bad")
        // The bad path yields one error and no fill. The rect below it, spanning y 5 to 10, still
        // shows at pixel row 8.
        assertEquals(listOf("L/l command must have an Y value"), result.errors)
        assertNotNull(result.bitmap)
        assertPixel(result.bitmap!!, 5, 8, Color.GREEN)
        // Numbers after Z have no command of their own: reported, and the closed triangle drawn.
        // Rendered apart, so that a parse that never ends fails the test instead of hanging it.
        val closed = Executors.newSingleThreadExecutor().submit<SvgResult> {
            file("""<svg id="z" viewBox="0 0 10 10"><path d="M0 0 H10 V10 Z 5 5" fill="#ff0000"/></svg>""").render("z")
        }.get(60, TimeUnit.SECONDS)
        // The path encloses the triangle (0,0), (10,0), (10,10). Pixel (8, 3) has y < x, so it
        // lies inside and is red.
        assertEquals(listOf("Encountered unknown path command: 5"), closed.errors)
        assertPixel(closed.bitmap!!, 8, 3, Color.RED)
        // An SVG without the requested id yields exactly one error.
        assertTrue(file("<svg/>").render("missing").errors.single().startsWith("No SVG found"))
    }
}
