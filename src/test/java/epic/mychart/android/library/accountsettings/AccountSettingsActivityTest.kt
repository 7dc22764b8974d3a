/*
 * Drives the account settings screen against a running stub server. Setup logs the test account in
 * over HTTP and stores the resulting user, organization and server URL in static state. The test
 * opens the activity, waits for the device rows to appear, removes one, and then asks the server
 * directly whether the removal was kept. Teardown closes the server and clears the static user and
 * server so no later test sees this session.
 */
package epic.mychart.android.library.accountsettings

import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DefaultThemeProvider
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Account settings against the stub server (stubs/server, on a loopback port), logged in as alice.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    /**
     * A new server process is started for every test and closed in stopServer.
     */
    private lateinit var server: StubServerProcess
    private lateinit var orgUrl: String

    @Before
    fun logIn() {
        server = StubServerProcess()
        // Later requests append paths directly to this base, so it has to end in a path separator.
        orgUrl = server.orgUrl("NORTH")

        val login = server.logIn("NORTH", "alice", "Spring-2026")
        // The login response body is parsed into a WPUser with the library's Gson setup. The
        // authenticator header from the same response becomes its MyChart token, and the direct
        // device request at the end of the test sends that same token.
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.inputStream.bufferedReader().readText(), WPUser::class.java)
        user.setToken(login.getHeaderField("X-Epic-Authenticator"), TokenType.MyChart)
        user.setFullyAuthenticated(true)
        // The organization, server URL, current user and contexts are each set separately, and all
        // four are in place before any activity is built.
        val webServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        webServer.theme = DefaultThemeProvider.getTheme()
        MyChartManager.setOrganization(webServer)
        MyChartManager.setServerUrl(orgUrl)
        WPUser.setCurrentUser(user)
        ContextProvider.getInstance().updateContexts(webServer, user, user.patientList)
    }

    @After
    fun stopServer() {
        // The server is closed first, then the static user and server are cleared so nothing
        // carries over to the next test.
        server.close()
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
    }

    /**
     * Polls until the condition holds or 20 seconds pass, sleeping 50 ms and then running pending
     * main-looper tasks so that posted callbacks are delivered. It returns quietly on timeout, and
     * the assertions that follow report the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun listsTheAccountsDevicesAndRemovesOne() {
        // setup() takes the activity to resumed. Each device row is then found by a view tag equal
        // to its device ID.
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The first wait covers the initial device list. The tablet row is only checked after the
        // phone row has appeared.
        waitFor { content.findViewWithTag<View>("dev-phone-2") != null }
        assertNotNull(content.findViewWithTag<View>("dev-tablet-1"))

        // Only the remove button inside the phone row is clicked, so the tablet row has to remain.
        content.findViewWithTag<View>("dev-phone-2")!!.findViewById<View>(R.id.wp_RemoveDeviceButton)!!.performClick()
        waitFor { content.findViewWithTag<View>("dev-phone-2") == null }

        assertNull(content.findViewWithTag<View>("dev-phone-2"))
        assertNotNull(content.findViewWithTag<View>("dev-tablet-1"))
        // Reads the device list straight from the server with the current user's token, so the
        // check does not depend on what the screen shows.
        val devices = (URL(orgUrl + "api/devices/GetDevices").openConnection() as HttpURLConnection).apply {
            setRequestProperty("X-Epic-Authenticator", WPUser.currentUserOrNew.getToken(TokenType.MyChart))
        }.inputStream.bufferedReader().readText()
        // A null find means the removed ID appears nowhere in the response text.
        assertNull(Regex("dev-phone-2").find(devices))
    }
}
