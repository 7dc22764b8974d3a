package epic.mychart.android.library.accountsettings

import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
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
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/**
 * Account settings against the stub server (stubs/server, on a loopback port), logged in as alice.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    private lateinit var server: Process
    private lateinit var orgUrl: String

    @Before
    fun logIn() {
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/StubServer.java", port.toString())
            .redirectErrorStream(true).start()
        server.inputStream.bufferedReader().readLine()
        orgUrl = "http://127.0.0.1:$port/orgs/NORTH/"

        val login = (URL(orgUrl + "api/login/Authenticate").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"AuthType": "PASSWORD", "Username": "alice", "Password": "Spring-2026"}""".toByteArray()) }
        }
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.inputStream.bufferedReader().readText(), WPUser::class.java)
        user.setToken(login.getHeaderField("X-Epic-Authenticator"), TokenType.MyChart)
        user.setFullyAuthenticated(true)
        val webServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        webServer.theme = DefaultThemeProvider.getTheme()
        MyChartManager.setOrganization(webServer)
        MyChartManager.setServerUrl(orgUrl)
        WPUser.setCurrentUser(user)
        ContextProvider.getInstance().updateContexts(webServer, user, user.patientList)
    }

    @After
    fun stopServer() {
        server.destroy()
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun listsTheAccountsDevicesAndRemovesOne() {
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        waitFor { content.findViewWithTag<View>("dev-phone-2") != null }
        assertNotNull(content.findViewWithTag<View>("dev-tablet-1"))

        content.findViewWithTag<View>("dev-phone-2")!!.findViewById<View>(R.id.wp_RemoveDeviceButton)!!.performClick()
        waitFor { content.findViewWithTag<View>("dev-phone-2") == null }

        assertNull(content.findViewWithTag<View>("dev-phone-2"))
        assertNotNull(content.findViewWithTag<View>("dev-tablet-1"))
        val devices = (URL(orgUrl + "api/devices/GetDevices").openConnection() as HttpURLConnection).apply {
            setRequestProperty("X-Epic-Authenticator", WPUser.currentUserOrNew.getToken(TokenType.MyChart))
        }.inputStream.bufferedReader().readText()
        assertNull(Regex("dev-phone-2").find(devices))
    }
}
