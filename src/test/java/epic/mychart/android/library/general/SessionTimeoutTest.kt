/*
 * Drives the inactivity timer on Robolectric's paused main looper by advancing virtual time
 * instead of waiting. A fully authenticated user is made current, the device and ticket timeouts
 * are set to 15 and 20 minutes, and the timer is started. Teardown stops the timer and clears the
 * user, because both are static.
 */
package epic.mychart.android.library.general

import androidx.test.core.app.ApplicationProvider
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.timer.InactivityTimer
import epic.mychart.android.library.timer.TicketTimer
import epic.mychart.android.library.timer.Timer
import epic.mychart.android.library.timer.TimerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionTimeoutTest {
    @After
    fun tearDown() {
        InactivityTimer.stop()
        WPUser.setCurrentUser(null)
    }

    @Test
    fun idlePastTheServerTimeoutEndsTheSession() {
        WPUser.setCurrentUser(WPUser().apply { setFullyAuthenticated(true) })
        Timer.setDeviceTimeout(TimeUnit.MINUTES.toMillis(15))
        TicketTimer.setTicketTimeout(TimeUnit.MINUTES.toMillis(20))
        InactivityTimer.start(ApplicationProvider.getApplicationContext())

        // Used before the timeout: the session goes on.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        // Activity at minute 14 resets the session timer, so the next 14 minutes count from zero.
        // That is 28 minutes in all without the session ending.
        TimerManager.resetSessionTimer()
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPUser.authenticationStatus)

        // Idle past the shorter of the two timeouts: the session has ended.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPUser.authenticationStatus)
        // The user remains current after the session ends and is flagged as timed out rather than
        // removed.
        assertTrue(WPUser.currentUserOrNull!!.isTimeout())
    }
}
