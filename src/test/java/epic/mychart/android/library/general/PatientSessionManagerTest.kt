/*
 * Tests login completion. logIn parses a canned successful authenticate response, pairs it with a
 * WebServer for the organization and passes both to PatientSessionManager.completeLogin. The tests
 * then read shared static state: the current user, its patient list, the inactivity timer and the
 * login state. Teardown stops the timer and clears the user, server and organization before the
 * next test runs.
 */
package epic.mychart.android.library.general

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.GsonUtil
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.InactivityTimer
import epic.mychart.android.library.utilities.LoginStateHelper
import epic.mychart.android.library.utilities.PatientSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PatientSessionManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // The timer is stopped first so a pending timeout cannot fire during a later test.
        InactivityTimer.stop()
        WPUser.setCurrentUser(null)
        WebServer.currentServer = null
        ContextProvider.getInstance().setOrganization(null)
    }

    /**
     * Every call completes a fresh login from the same JSON, and only the auth type differs. A
     * second call within a test therefore replaces the current user.
     */
    private fun logIn(authType: AuthType): AuthenticateResponse {
        // The 15-minute DeviceTimeout and 20-minute TicketTimeout drive the idle test. The enabled
        // HealthLinks feature is what the HEALTHLINKS security-point check in the first test looks
        // for.
        val json = """{"Status": "Success", "AccountID": "A100", "Name": "Alice Moreno", "IsPatient": true,
            "AuthUsername": "alice", "Ticket": "t-1", "Method": 1, "HomeURL": "http://127.0.0.1:9/orgs/NORTH/",
            "DeviceTimeout": 15, "TicketTimeout": 20,
            "FeatureInformation": {"EnabledFeatures": ["HealthLinks"]}}"""
        // userData of this parsed response has to be the very object that becomes the current
        // user, and the test compares them by identity.
        val response = GsonUtil.getTypeGson(AuthenticateResponse::class.java).fromJson(json, AuthenticateResponse::class.java)
        val webServer = WebServer(mapOf("OrgId" to "NORTH", "Name" to "North Clinic", "Url" to "http://127.0.0.1:9/orgs/NORTH/"))
        PatientSessionManager.completeLogin(context, response, webServer, authType)
        return response
    }

    @Test
    fun completeLoginMakesTheLoggedInUserTheCurrentUser() {
        val response = logIn(AuthType.PASSWORD)

        val user = WPUser.currentUserOrNull!!
        assertSame(user, response.userData)
        assertEquals("A100", user.accountId)
        assertTrue(WPUser.hasPersonSecurityPointFor("HEALTHLINKS", user))
        assertFalse(user.isSessionLocked)

        // A token login locks the session, so secondary login is not offered without the server feature.
        logIn(AuthType.TOKEN)
        assertTrue(WPUser.currentUserOrNull!!.isSessionLocked)
        assertFalse(LoginStateHelper.isSecondaryLoginAvailable())
    }

    @Test
    fun refreshingWithTheFullPatientListKeepsEachPatientOnce() {
        logIn(AuthType.PASSWORD)
        val alice = GsonUtil.getTypeGson(MyChartPatient::class.java).fromJson("""{"AccountID": "A100", "Name": "Alice Moreno"}""", MyChartPatient::class.java)
        // The patient list is filled with this account first, so the refresh below finds it
        // already present.
        PatientSessionManager.updatePatients(listOf(alice))

        // Refreshing with the same single patient must not add it a second time, so the list stays
        // at one identifier.
        PatientSessionManager.refreshPatientAccess(listOf(alice), context)
        assertEquals(listOf("A100"), WPUser.currentUserOrNull!!.patientList.map { it.identifier })
    }

    @Test
    fun idlePastTheServersTimeoutAfterLoginBringsTheLauncherScreenBack() {
        logIn(AuthType.PASSWORD)
        // The server gave DeviceTimeout 15 and TicketTimeout 20 (minutes).
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(LoginStateHelper.isLoggedIn())

        // Two more minutes makes 16, which is past 15 but under 20. The shorter timeout ends the
        // session, and the pre-login activity is the next one started.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertFalse(LoginStateHelper.isLoggedIn())
        assertEquals("com.brivitra.patientengagement.onboarding.PreLoginActivity",
            shadowOf(context as Application).nextStartedActivity?.component?.className)
    }
}
