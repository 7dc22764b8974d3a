/*
 * Checks that the checklist and continuing-care deep links open a web view on the logged-in user's
 * server and that the loaded page answers in that session. Each test starts a fresh server
 * process, logs alice in with a direct HTTP call, and installs the resulting user, server and
 * contexts in the app singletons. It then builds the deep link's activity and polls until the web
 * view records a loaded URL. The page is fetched again over HTTP with the same extra headers the
 * web view sent, so the server sees the same session. stopServer closes the process and clears the
 * user, server and organization singletons, so no test leaks into the next.
 */
package com.brivitra.patientengagement.checklist

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkHelper
import epic.mychart.android.library.general.WPPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the checklist and continuing care deep links against the stub server (stubs/server, started on a
 * loopback port): each page of the user's server loads in the user's session.
 */
@RunWith(RobolectricTestRunner::class)
class ChecklistWebPageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServerProcess
    private lateinit var orgUrl: String

    @Before
    fun startServer() {
        server = StubServerProcess()
        orgUrl = server.orgUrl("NORTH")
    }

    @After
    fun stopServer() {
        server.close()
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
        ContextProvider.getInstance().setOrganization(null)
    }

    /**
     * Opens a connection with the given headers. A non-null body turns it into a POST and is
     * written at once; a null body leaves a GET, which is sent on the first read of the response.
     */
    private fun request(url: String, body: String?, headers: Map<String, String>): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                requestMethod = "POST"
                doOutput = true
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    /** Logs alice in, opens [link] and returns the URL its web view loaded and that page's text. */
    private fun openLinkAndFetchPage(link: String): Pair<String, String> {
        val login = request(orgUrl + "api/login/Authenticate", """{"AuthType": "PASSWORD", "Username": "alice", "Password": "Spring-2026"}""", emptyMap())
        // Reads the Authenticate response as a WPUser. The user's patient data is then set to a
        // single patient, A100, before the user and its patients go into the contexts.
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.inputStream.bufferedReader().readText(), WPUser::class.java)
        user.patientData = mutableListOf(GsonUtil.getTypeGson(WPPatient::class.java).fromJson("""{"AccountID": "A100", "Name": "Alice Moreno"}""", WPPatient::class.java))
        // The current server must be set first, because updateContexts below is passed
        // WebServer.currentServer.
        WebServer.currentServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        WPUser.setCurrentUser(user)
        ContextProvider.getInstance().updateContexts(WebServer.currentServer, user, user.patientList)

        // buildIntent's result is read through safe calls, so a null intent makes the class-name
        // assertion fail instead of throwing.
        val intent = DeepLinkHelper.buildIntent(DeepLink(link), context)
        assertEquals(ComponentActivity::class.java.name, intent?.component?.className)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().get()
        // The activity must host the web fragment directly in android.R.id.content; the cast
        // throws if some other fragment is there.
        val webView = (activity.supportFragmentManager.findFragmentById(android.R.id.content) as MyChartWebViewFragment).webView
        val shadowWebView = shadowOf(webView)
        val deadline = System.currentTimeMillis() + 20_000
        // The web view loads after setup, so the loop idles the main looper every 50 ms until the
        // shadow records a URL or 20 seconds pass.
        while (shadowWebView.lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        val pageUrl = shadowWebView.lastLoadedUrl
        assertNotNull(pageUrl)
        // Replays the web view's extra HTTP headers, or none if it sent none, so this request
        // carries the same session the web view used.
        val page = request(pageUrl, null, shadowWebView.lastAdditionalHttpHeaders ?: emptyMap())
        assertEquals(200, page.responseCode)
        return pageUrl to page.inputStream.bufferedReader().readText()
    }

    @Test
    fun checklistLinkLoadsTheChecklistPageOfTheUsersServerInItsSession() {
        val (pageUrl, page) = openLinkAndFetchPage("epichttp://checklist?csn=42&uci=U-1")
        // The page URL must be the checklist path on the user's server and must carry the link's
        // csn as nowencountercsn; with csn=42 that is nowencountercsn=42.
        assertTrue(pageUrl, pageUrl.startsWith(orgUrl + "web/checklist?") && pageUrl.contains("nowencountercsn=42"))
        assertTrue(page.contains("<h1>checklist</h1>"))
    }

    @Test
    fun continuingCareLinkLoadsItsPageOfTheUsersServerInItsSession() {
        val (pageUrl, page) = openLinkAndFetchPage("epichttp://continuingcare?csn=42&uci=U-1")
        assertTrue(pageUrl, pageUrl.startsWith(orgUrl + "web/continuingcare"))
        assertTrue(page.contains("<h1>continuingcare</h1>"))
    }
}
