package epic.mychart.android.library.healthlinks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.HealthLinkUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.URL
import java.time.Instant

/**
 * Links Health Connect (the stand-in client) on the Health Links screen against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class HealthLinksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = StandInHealthConnectClient()
    private lateinit var server: StubServerProcess
    private lateinit var orgUrl: String

    @Before
    fun signIn() {
        server = StubServerProcess()
        orgUrl = server.orgUrl("NORTH")
        val login = server.logIn("NORTH", "alice", "Spring-2026").inputStream.bufferedReader().readText()
        // Alice's server offers Health Connect (2024 feature bit 2) in this test.
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.replace(Regex("\"Available2024Features\":\\s*1\\b"), "\"Available2024Features\":3"), WPUser::class.java)
        WebServer.currentServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        WPUser.setCurrentUser(user)
        MyChartManager.setServerUrl(orgUrl)
        HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthConnect, true)
        HealthLinksManager.initialize(context, "app", orgUrl)
        // The device's Health Connect: present, with the stand-in client handed in.
        shadowOf(context as Application).setSystemService("healthconnect", Any())
        HealthConnectSettings.setClient(client)
    }

    @After
    fun stop() {
        server.close()
        ExternalAccountInfo.reset()
        HealthConnectSettings.setClient(null)
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun get(path: String) = URL(orgUrl + path).readText()

    private fun openScreen(): Activity {
        val activity = Robolectric.buildActivity(HealthLinksActivity::class.java).setup().get()
        waitFor("the account info") { ExternalAccountInfo.forSource(epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource.HEALTH_CONNECT) != null }
        return activity
    }

    private fun link(activity: Activity) {
        activity.findViewById<View>(R.id.wp_link_health_connect_button)!!.performClick()
        waitFor("the link") { HealthConnectSettings(context).isLinked() }
    }

    private fun grantAll() {
        (32001..32105).mapNotNull { HealthDataTypes.getRecordType(it) }.forEach { client.grantedPermissions.add(HealthPermission.getReadPermission(it)) }
    }

    @Test
    fun linkingHealthConnectWithPermissionsGrantedLinksThisDeviceOnTheServer() {
        grantAll()
        link(openScreen())
        val linkId = HealthConnectSettings(context).linkedId
        val account = JSONObject(get("healthlinks/account?source=2&linkId=$linkId"))
        assertTrue(account.getJSONObject("syncStatus").getBoolean("ready"))
        assertTrue(HealthConnectSettings(context).storedEnabledRowIds!!.contains(32003))
    }

    @Test
    fun syncNowSendsTheReadingsPutInAndShowsTheLastSync() {
        grantAll()
        val activity = openScreen()
        link(activity)
        client.putRecords(WeightRecord(Instant.now().minusSeconds(3600), null, Mass.pounds(150.0), Metadata.manualEntry()))

        (activity as HealthLinksActivity).supportFragmentManager.fragments.filterIsInstance<HealthLinksFragment>().single().syncNow(false)
        val linkId = HealthConnectSettings(context).linkedId
        waitFor("the upload") { JSONArray(get("healthlinks/readings?linkId=$linkId")).length() > 0 }

        val reading = JSONArray(get("healthlinks/readings?linkId=$linkId")).getJSONObject(0)
        assertEquals(32003, reading.getInt("row"))
        assertEquals(150.0, reading.getString("value").toDouble(), 0.001)
        assertEquals("lb", reading.getString("unit"))
        waitFor("the last sync") { activity.findViewById<View>(R.id.wp_health_links_last_sync)!!.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.wp_health_links_last_sync)!!.text.startsWith("Last sync: "))
    }

    @Test
    fun deniedPermissionsShowThePermissionsDeniedAlert() {
        val activity = openScreen()
        activity.findViewById<View>(R.id.wp_link_health_connect_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No Health Connect permissions", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(HealthConnectSettings(context).isLinked)
    }

    @Test
    fun disconnectUnlinksTheDeviceHereAndOnTheServer() {
        grantAll()
        val activity = openScreen()
        link(activity)
        val linkId = HealthConnectSettings(context).linkedId

        activity.findViewById<View>(R.id.wp_health_links_disconnect_button)!!.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Disconnect", confirm.getButton(AlertDialog.BUTTON_POSITIVE).text)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the unlink") { !JSONObject(get("healthlinks/account?source=2&linkId=$linkId")).getJSONObject("syncStatus").getBoolean("ready") }
        assertFalse(HealthConnectSettings(context).isLinked)
        // The result given at the link (connected) is replaced by the disconnected one.
        waitFor("the disconnected result") { shadowOf(activity).resultIntent?.getIntExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 0) == -1 }
    }
}
