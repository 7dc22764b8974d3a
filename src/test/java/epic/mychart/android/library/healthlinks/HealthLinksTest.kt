/*
 * Runs the Health Links screen against a stub server with injected Health Connect and Google Fit
 * clients, and follows each action through to what the server stores. Setup logs the test account
 * in, raises one server feature value in the login JSON, and sets the current server, user and
 * URL. It then turns the Health Connect preference on, initializes HealthLinksManager, and
 * registers a healthconnect system service and the client. Tests link through the screen and read
 * the results back from the server's healthlinks endpoints by link ID. They poll with waitFor
 * because the work finishes in the background and reaches the UI through the main looper.
 */
package epic.mychart.android.library.healthlinks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.FlowsheetReading
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingUnit
import epic.mychart.android.library.utilities.HealthLinkUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.LocalDate
import java.time.ZoneId

/**
 * Links Health Connect or Google Fit (the stand-in clients) on the Health Links screen against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class HealthLinksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Records and granted permissions put into this object are what the screen reads once it is
     * handed to HealthConnectSettings.
     */
    private val client = StandInHealthConnectClient()
    /**
     * This object is only handed to HealthConnectSettings inside openGoogleFit.
     */
    private val googleFit = StandInGoogleFitClient()
    private lateinit var server: StubServerProcess
    private lateinit var orgUrl: String

    @Before
    fun signIn() {
        server = StubServerProcess()
        orgUrl = server.orgUrl("NORTH")
        // The body is kept as raw text so the feature value can be edited before it is parsed.
        val login = server.logIn("NORTH", "alice", "Spring-2026").inputStream.bufferedReader().readText()
        // Alice's server offers Health Connect (2024 feature bit 2) in this test.
        val user = GsonUtil.getTypeGson(WPUser::class.java).fromJson(login.replace(Regex("\"Available2024Features\":\\s*1\\b"), "\"Available2024Features\":3"), WPUser::class.java)
        WebServer.currentServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to orgUrl))
        WPUser.setCurrentUser(user)
        MyChartManager.setServerUrl(orgUrl)
        // True makes the screen offer Health Connect. openGoogleFit stores false to get the Google
        // Fit option instead.
        HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthConnect, true)
        HealthLinksManager.initialize(context, "app", orgUrl)
        // The device's Health Connect: present, with the stand-in client handed in.
        shadowOf(context as Application).setSystemService("healthconnect", Any())
        HealthConnectSettings.setClient(client)
    }

    @After
    fun stop() {
        server.close()
        // Account info, both clients, the user and the server are all static, so each is reset to
        // keep one test's link out of the next test.
        ExternalAccountInfo.reset()
        HealthConnectSettings.setClient(null)
        HealthConnectSettings.setGoogleFitClient(null)
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
    }

    /**
     * Polls every 20 ms, running pending main-looper tasks between checks. It fails with the given
     * description once 20 seconds pass and the condition is still false.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * A plain GET under the organization URL with no authenticator header, used to read back what
     * the server stored.
     */
    private fun get(path: String) = URL(orgUrl + path).readText()

    private fun openScreen(): Activity {
        val activity = Robolectric.buildActivity(HealthLinksActivity::class.java).setup().get()
        // The screen counts as ready once account info for the Health Connect source has loaded,
        // whatever source the test links afterwards.
        waitFor("the account info") { ExternalAccountInfo.forSource(epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource.HEALTH_CONNECT) != null }
        return activity
    }

    private fun link(activity: Activity) {
        activity.findViewById<View>(R.id.wp_link_health_connect_button)!!.performClick()
        // Each check builds a new HealthConnectSettings from the context and asks whether it
        // reports a link.
        waitFor("the link") { HealthConnectSettings(context).isLinked() }
    }

    /** Opens the screen offering Google Fit (the Health Connect preference off) and taps it to sign in with Google. */
    private fun openGoogleFit(): HealthLinksActivity {
        // The preference is written before the activity is built, so this screen comes up offering
        // Google Fit.
        HealthLinkUtils.storeBoolean(MyChartManager.sPrefKeyHealthConnect, false)
        HealthConnectSettings.setGoogleFitClient(googleFit)
        val activity = Robolectric.buildActivity(HealthLinksActivity::class.java).setup().get()
        // Waits for the loading view to disappear before clicking the Google Fit row.
        waitFor("the screen") { activity.findViewById<View>(R.id.wp_health_links_loading_view)!!.visibility == View.GONE }
        activity.findViewById<View>(R.id.wp_google_fit_connection_container)!!.performClick()
        return activity
    }

    /** Google sign-in cannot complete here: its result comes back to the screen as the sign-in screen gives it. */
    private fun signInResult(activity: Activity, resultCode: Int, data: Intent) {
        // Answers the last activity the screen started for a result with the given code and data,
        // then runs the looper so the screen handles that result.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        ShadowLooper.idleMainLooper()
    }

    private fun syncNow(activity: Activity): JSONArray {
        (activity as HealthLinksActivity).supportFragmentManager.fragments.filterIsInstance<HealthLinksFragment>().single().syncNow(false)
        val linkId = HealthConnectSettings(context).linkedId
        // Polls the server until at least one reading is stored for the current link, then fetches
        // the list again to return it.
        waitFor("the upload") { JSONArray(get("healthlinks/readings?linkId=$linkId")).length() > 0 }
        return JSONArray(get("healthlinks/readings?linkId=$linkId"))
    }

    /**
     * Looks up a record type for every row ID from 32001 to 32105, skipping IDs that
     * HealthDataTypes does not map, and adds each type's read permission to the client's granted
     * set. The range includes 32001 for steps and 32003 for weight.
     */
    private fun grantAll() {
        (32001..32105).mapNotNull { HealthDataTypes.getRecordType(it) }.forEach { client.grantedPermissions.add(HealthPermission.getReadPermission(it)) }
    }

    @Test
    fun linkingHealthConnectWithPermissionsGrantedLinksThisDeviceOnTheServer() {
        grantAll()
        link(openScreen())
        val linkId = HealthConnectSettings(context).linkedId
        // The server account for source=2 and this link ID must report ready, and weight's row ID
        // must be among the enabled rows stored on the device.
        val account = JSONObject(get("healthlinks/account?source=2&linkId=$linkId"))
        assertTrue(account.getJSONObject("syncStatus").getBoolean("ready"))
        assertTrue(HealthConnectSettings(context).storedEnabledRowIds!!.contains(32003))
    }

    @Test
    fun syncNowSendsTheReadingsPutInAndShowsTheLastSync() {
        grantAll()
        val activity = openScreen()
        link(activity)
        // One manually entered weight reading from an hour ago. The server must receive it as row
        // 32003 with value 150 and unit lb.
        client.putRecords(WeightRecord(Instant.now().minusSeconds(3600), null, Mass.pounds(150.0), Metadata.manualEntry()))

        val reading = syncNow(activity).getJSONObject(0)
        assertEquals(32003, reading.getInt("row"))
        assertEquals(150.0, reading.getString("value").toDouble(), 0.001)
        assertEquals("lb", reading.getString("unit"))
        // The last-sync label only becomes visible after the upload, so the test waits for it
        // before checking its text.
        waitFor("the last sync") { activity.findViewById<View>(R.id.wp_health_links_last_sync)!!.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.wp_health_links_last_sync)!!.text.startsWith("Last sync: "))
    }

    @Test
    fun deniedPermissionsShowThePermissionsDeniedAlert() {
        val activity = openScreen()
        // Clicks link without granting any permission. The permission request is then answered
        // with RESULT_CANCELED and no data.
        activity.findViewById<View>(R.id.wp_link_health_connect_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()

        // The denial is shown as an alert with this title, and the device stays unlinked.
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

        // Disconnect first opens a confirmation dialog, and only its positive button starts the
        // unlink.
        activity.findViewById<View>(R.id.wp_health_links_disconnect_button)!!.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Disconnect", confirm.getButton(AlertDialog.BUTTON_POSITIVE).text)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Polls the server until the account for this link ID no longer reports ready.
        waitFor("the unlink") { !JSONObject(get("healthlinks/account?source=2&linkId=$linkId")).getJSONObject("syncStatus").getBoolean("ready") }
        assertFalse(HealthConnectSettings(context).isLinked)
        // The result given at the link (connected) is replaced by the disconnected one.
        waitFor("the disconnected result") { shadowOf(activity).resultIntent?.getIntExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 0) == -1 }
    }

    @Test
    fun healthConnectStepsSyncAsDailyTotals() {
        grantAll()
        val activity = openScreen()
        link(activity)
        // Two step records two days back, at 09:00 with 1200 steps and at 17:00 with 800, plus one
        // record the next day at noon with 500. Each lasts half an hour.
        val day = LocalDate.now().minusDays(2)
        fun steps(date: LocalDate, hour: Int, count: Long) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()
            .let { StepsRecord(it, null, it.plusSeconds(1800), null, count, Metadata.manualEntry()) }
        client.putRecords(steps(day, 9, 1200), steps(day, 17, 800), steps(day.plusDays(1), 12, 500))

        // Sorted by time, the uploaded values are the daily totals 2000 and 500. The first is
        // stamped at the start of its local day, and both are marked aggregate under row 32001.
        val totals = syncNow(activity).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }.sortedBy { it.getLong("time") }
        assertEquals(listOf(2000.0, 500.0), totals.map { it.getString("value").toDouble() })
        assertEquals(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), totals[0].getLong("time"))
        assertTrue(totals.all { it.getInt("row") == 32001 && it.getBoolean("aggregate") })
    }

    @Test
    fun aRowTurnedOffBeforeIsSentAsEnabledOnlyOnceItsPermissionIsGranted() {
        grantAll()
        link(openScreen())
        // Weight (32003) was turned off on an earlier visit; steps (32001) are to be asked for.
        client.grantedPermissions.remove(HealthPermission.getReadPermission(StepsRecord::class))
        // The stored enabled rows leave out weight and steps, and the disabled rows hold weight
        // alone, as an earlier visit would have left them. commit() writes synchronously, so the
        // values are in place before the screen is reopened.
        val enabled = HealthConnectSettings(context).storedEnabledRowIds!!.filter { it != 32003 && it != 32001 }.joinToString(",")
        context.getSharedPreferences("epic.mychart.android.library.healthlinks.HealthConnectSettings", Context.MODE_PRIVATE).edit()
            .putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabled)
            .putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", "32003").commit()

        // Reopening with weight's permission granted puts 32003 back among the enabled rows and
        // clears the disabled list completely.
        openScreen()
        waitFor("weight enabled") { HealthConnectSettings(context).storedEnabledRowIds!!.contains(32003) }
        assertNull(HealthConnectSettings(context).storedDisabledRowIds)
    }

    @Test
    fun anExpiredChangeTokenReadsTheReadingsFromTheStartDate() {
        client.putRecords(WeightRecord(Instant.now().minusSeconds(3600), null, Mass.pounds(150.0), Metadata.manualEntry()))
        // A saved change token of expired for link L1 and row 32003.
        LinkUnitMapper.saveChangeTokens("L1", mapOf(32003 to "expired"))
        // Delegates every call to client except getChanges. For the expired token it returns an
        // empty response whose last argument marks the token as expired, and any other token goes
        // to client.
        val expiring = object : HealthConnectClient by client {
            override suspend fun getChanges(changesToken: String) =
                if (changesToken == "expired") ChangesResponse(emptyList(), "", false, true) else client.getChanges(changesToken)
        }

        // With the token expired, loading reads records from the start date instead, so the
        // hour-old weight reading is the single reading found.
        val readings = HealthConnectSupport.loadLinkedReadings(context, "NORTH", "L1", 30, intArrayOf(32003), mapOf(32003 to "lb"), expiring, HashMap())
        assertEquals(1, readings[32003]?.size)
    }

    @Test
    fun linkingGoogleFitSyncsItsReadingsAndShowsTheLastSync() {
        // A 172 lb weight reading from an hour ago, placed in the Google Fit client before the
        // screen opens.
        googleFit.putReadings(FlowsheetReading(32003, System.currentTimeMillis() - 3_600_000, 172.0, FlowsheetReadingUnit.Pound, "", "", false,
            FlowsheetReadingExternalSource.GOOGLE_FIT))
        val activity = openGoogleFit()
        // The signed-in account in the library's own JSON form, with the Google Fit scopes granted and a server auth code.
        val account = GoogleSignInAccount.zab(JSONObject().put("email", "alice@example.com").put("displayName", "Alice")
            .put("serverAuthCode", "code-alice").put("expirationTime", "4102444800").put("obfuscatedIdentifier", "alice")
            .put("grantedScopes", JSONArray(GoogleFitScope.values().map { it.scope.scopeUri })).toString())
        // RESULT_OK with the account under the googleSignInAccount extra completes sign-in.
        // Linking then runs until the settings report a link whose source is GOOGLE_FIT.
        signInResult(activity, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor("the link") { HealthConnectSettings(context).isLinked() }
        assertEquals(FlowsheetReadingExternalSource.GOOGLE_FIT, HealthConnectSettings(context).source)

        val reading = syncNow(activity).getJSONObject(0)
        assertEquals(32003, reading.getInt("row"))
        assertEquals(172.0, reading.getString("value").toDouble(), 0.001)
        waitFor("the last sync") { activity.findViewById<View>(R.id.wp_health_links_last_sync)!!.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.wp_health_links_last_sync)!!.text.startsWith("Last sync: "))
    }

    @Test
    fun refusedGoogleSignInLeavesGoogleFitUnlinked() {
        val activity = openGoogleFit()
        // RESULT_CANCELED with a cancelled sign-in status under the googleSignInStatus extra.
        signInResult(activity, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))

        assertFalse(HealthConnectSettings(context).isLinked)
        // After the refusal, the Google Fit row and its help text both remain shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wp_google_fit_connection_container)!!.visibility)
        val help = activity.findViewById<TextView>(R.id.wp_health_links_help_text_view)!!
        assertEquals(View.VISIBLE, help.visibility)
        assertTrue(help.text.startsWith("Connect Google Fit to send your health data"))
    }
}
