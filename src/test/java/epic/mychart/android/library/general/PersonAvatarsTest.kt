/*
 * Renders an initials avatar with native graphics so its real pixels can be read, then compares
 * them with the colours PersonAvatars reports for the same patient. The plain Application in
 * Config keeps the library's own application class out of the test.
 */
package epic.mychart.android.library.general

import android.app.Application
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class PersonAvatarsTest {

    @Test
    fun initialsAvatarHasTheAccountColorAndReadableText() {
        val context = RuntimeEnvironment.getApplication()
        val patient = WPPatient().apply {
            accountId = "7"
            name = "Ada Lovelace"
        }
        val background = PersonAvatars.getAvatarColor(context, patient)
        val avatar = PersonAvatars.loadPersonBitmap(context, patient, true, null)!!

        // The point at the horizontal centre and one tenth of the height down lies above centred
        // text, on plain background. Colours are compared as hex strings so a failure prints
        // readable values.
        assertEquals(Integer.toHexString(background), Integer.toHexString(avatar.getPixel(avatar.width / 2, avatar.height / 10)))
        // The initials are the pixels of another colour; the most common one must stand out
        val pixels = IntArray(avatar.width * avatar.height).also { avatar.getPixels(it, 0, avatar.width, 0, 0, avatar.width, avatar.height) }
        // Keeps only fully opaque pixels that differ from the background, which drops blended edge
        // pixels. The most frequent of these is taken as the text colour, and it must reach a
        // contrast ratio of at least 4.5 against the background.
        val text = pixels.filter { it != background && (it ushr 24) == 0xFF }.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        assertTrue(ColorUtils.calculateContrast(text, background) >= 4.5)
        // The avatar text color is not the avatar background color
        assertTrue(PersonAvatars.getAvatarTextColor(context, patient) != background)
    }
}
