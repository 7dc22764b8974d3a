/*
 * Builds a BrandedTheme straight from an inline CSS string and checks how each BrandedColor is
 * looked up in it. A matching custom property wins. A colour with two candidate keys falls back to
 * its second key. A colour with neither key present gets its built-in default.
 */
package epic.mychart.android.library.general.theme

import android.app.Application
import android.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrandedThemeTest {

    @Test
    fun brandedColorsResolvePerKeyFromTheCss() {
        // A header without a name and a property line without ':' are skipped, not fatal.
        val css = """
            #_BrandingSettings-Colors {
                --WPColor-BrandPrimary: #112233;
                --WPColor-BrandTertiary: rgba(0, 128, 0, 1);
                --WPBroken
            }
            #_BrandingSettings {
            }
        """.trimIndent()
        val base = "http://localhost:8089/org/"
        // The same base URL and locale are given to both BrandedTheme and BrandingPaths, and the
        // CSS text is passed in directly.
        val theme = BrandedTheme(base, "en-US", BrandingPaths("en-US", base, false), css)
        val context = RuntimeEnvironment.getApplication()

        // TINT_COLOR is read from the BrandPrimary property, and its hex value matches what
        // Color.parseColor gives.
        assertEquals(Color.parseColor("#112233"), theme.getBrandedColor(context, BrandedColor.TINT_COLOR))
        // LINK_COLOR has no WPColor-Link here, so its second key is used
        assertEquals(Color.rgb(0, 128, 0), theme.getBrandedColor(context, BrandedColor.LINK_COLOR))
        // Not in the CSS: the built-in default
        assertEquals(Color.parseColor("#edf3f9"), theme.getBrandedColor(context, BrandedColor.BACKGROUND_COLOR))
    }
}
