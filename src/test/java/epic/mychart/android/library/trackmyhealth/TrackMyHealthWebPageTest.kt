/*
 * Logs in to the stub server as alice at NORTH and parses the reply into a user. One feature bit
 * is added, and a patient with Track My Health is attached. The current server, user and contexts
 * are then set. The test opens the trackmyhealth deep link in ComponentActivity and polls the web
 * view until it has loaded a URL. It checks that URL's address and query, then fetches the URL
 * with the same headers to check the page.
 */
package epic.mychart.android.library.trackmyhealth

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkHelper
import epic.mychart.android.library.general.WPPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.HealthLinkUtils
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens Track My Health against the stub server: the page URL tells the device's platform and
 * whether Health Connect is available.
 */
@RunWith(RobolectricTestRunner::class)
class TrackMyHealthWebPageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServerProcess

    @After
    fun stop() {
        server.close()
        // The current user and server are static, so they are cleared to keep them out of later
        // tests.
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
    }

    @Test
    fun trackMyHealthPageUrlCarriesTheDevicePlatformAndHealthConnectAvailability() {
        server = StubServerProcess()
        val orgUrl = server.orgUrl("NORTH")
        val login = server.logIn("NORTH", "alice", "Spring-2026").inputStream.bufferedReader().readText()
        // Health Connect is offered by the organization (preference) and the server (2024 bit 2).
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.replace(Regex("\"Available2024Features\":\\s*1\\b"), "\"Available2024Features\":3"), WPUser::class.java)
        user.patientData = mutableListOf(GsonUtil.getTypeGson(WPPatient::class.java).fromJson("""{"AccountID": "A100", "Name": "Alice Moreno", "FeatureInformation": {"EnabledFeatures": ["TrackMyHealth", "HealthLinks"]}}""", WPPatient::class.java))
        WebServer.currentServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        WPUser.setCurrentUser(user)
        ContextProvider.getInstance().updateContexts(WebServer.currentServer, user, user.patientList)
        // The organization preference and a registered healthconnect system service are both set,
        // because the expected URL reports Health Connect as available.
        HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthConnect, true)
        shadowOf(context as Application).setSystemService("healthconnect", Any())

        val intent = DeepLinkHelper.buildIntent(DeepLink("epichttp://trackmyhealth"), context)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().get()
        // This cast fails at once unless the content fragment is a web-view fragment, and the next
        // line narrows it to the Track My Health subclass.
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as MyChartWebViewFragment
        assertTrue(fragment is TrackMyHealthWebViewFragment)
        val shadowWebView = shadowOf(fragment.webView)
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowWebView.lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        val pageUrl = shadowWebView.lastLoadedUrl
        assertNotNull(pageUrl)
        assertTrue(pageUrl, pageUrl.startsWith("http://127.0.0.1:${server.port}/app/track-my-health?"))
        assertTrue(pageUrl, pageUrl.contains("devicePlatform=2") && pageUrl.contains("healthConnectAvailable=true"))
        // Any extra headers the web view sent with the page load are copied, so the direct fetch
        // repeats that request.
        val page = (URL(pageUrl).openConnection() as HttpURLConnection).apply {
            shadowWebView.lastAdditionalHttpHeaders?.forEach { (name, value) -> setRequestProperty(name, value) }
        }.inputStream.bufferedReader().readText()
        // The page must echo platform 2 in its devicePlatform element and carry the Health Links
        // deep link.
        assertTrue(page, page.contains("<p id=\"devicePlatform\">2</p>") && page.contains("epichttp://HEALTH_LINKS"))
    }
}
