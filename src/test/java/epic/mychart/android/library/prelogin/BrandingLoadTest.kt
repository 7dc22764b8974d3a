/*
 * Makes the stub server's NORTH organization the current server and starts the branding load
 * through the hosting application. It then polls until the organization's theme is set and
 * compares three branded colours with fixed hex values.
 */
package epic.mychart.android.library.prelogin

import android.content.Context
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.stubserver.StubServerProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The login chain's branding step against the stub server: the organization's theme takes its
 * colours from the server's branding CSS.
 */
@RunWith(RobolectricTestRunner::class)
class BrandingLoadTest {
    private val server = StubServerProcess()

    @After
    fun stop() {
        server.close()
        // The current server is static, so it is cleared here to keep it out of later tests.
        WebServer.currentServer = null
    }

    @Test
    fun brandingStepLoadsTheColorsOfTheServersCss() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val org = WebServer(mapOf("OrgId" to "NORTH", "Url" to server.orgUrl("NORTH")))
        WebServer.currentServer = org

        IAuthenticationComponentHostingApplication.getInstance()!!.performLoadingBrandingTasks(context)
        // The load runs asynchronously. The main looper is idled on each pass so that posted work
        // runs, and the 20-second cap turns a stuck load into a failed null check instead of a
        // hang.
        val deadline = System.currentTimeMillis() + 20_000
        while (org.theme == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val theme = org.theme
        assertNotNull("no theme loaded", theme)
        // The expected colours must match the stub server's branding CSS for this organization, so
        // a change to that file needs a change here.
        assertEquals(Color.parseColor("#1f6f8b"), theme!!.getBrandedColor(context, BrandedColor.TINT_COLOR))
        assertEquals(Color.parseColor("#1c2b36"), theme.getBrandedColor(context, BrandedColor.HEADER_BACKGROUND_COLOR))
        assertEquals(Color.parseColor("#0b5394"), theme.getBrandedColor(context, BrandedColor.LINK_COLOR))
    }
}
