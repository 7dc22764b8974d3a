/*
 * A single main-thread Handler posts timeoutRunnable once the idle limit passes. start arms it,
 * reset re-arms it on each resumed activity, pause drops the pending post, and stop disarms
 * everything. Idle time is measured from lastActivity with elapsedRealtime, so time spent in the
 * background still counts. appContext is set only when start receives a context; without it, a
 * timeout marks timedOut but cannot log out or navigate.
 */
package epic.mychart.android.library.timer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.ActivityLifecycleAdapter

/**
 * Times the session out when it goes unused longer than the server's timeout: the shorter of
 * DeviceTimeout and TicketTimeout. Each use resets it; on timeout the web session is logged out
 * and the launcher screen comes back.
 */
object InactivityTimer {
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var running = false
    private var timedOut = false
    /**
     * An elapsedRealtime value, which keeps counting through deep sleep, so the idle time includes
     * it.
     */
    private var lastActivity = 0L

    private val timeoutRunnable = Runnable { onTimeout() }

    /**
     * Counts each screen the user comes back to as a use of the session.
     */
    @JvmField
    val lifecycleCallbacks: ActivityLifecycleAdapter = object : ActivityLifecycleAdapter {
        override fun onActivityResumed(activity: Activity) {
            reset()
        }

        override fun onActivityPaused(activity: Activity) {
            pause()
        }
    }

    /**
     * Takes the smaller positive limit, e.g. device 900000 and ticket 600000 give 600000. A 0 is
     * ignored, so 900000 with 0 gives 900000, and two zeros give 0, meaning no timeout.
     */
    private val timeoutMillis: Long
        get() = listOf(Timer.deviceTimeout, TicketTimer.ticketTimeout).filter { it > 0 }.minOrNull() ?: 0

    /**
     * Starts timing from now, as the session begins.
     */
    @JvmStatic
    @JvmOverloads
    fun start(context: Context? = null) {
        context?.let { appContext = it.applicationContext }
        running = true
        timedOut = false
        lastActivity = SystemClock.elapsedRealtime()
        schedule(timeoutMillis)
    }

    @JvmStatic
    fun stop() {
        running = false
        timedOut = false
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * The app went to the background: no callback runs meanwhile, but the idle time still counts.
     */
    @JvmStatic
    fun pause() {
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * The session was used: the idle time starts again.
     */
    @JvmStatic
    fun reset() {
        if (!running) return
        // A session that expired while the app was paused is ended here instead of being extended
        // by this use.
        if (isTimedOut()) {
            onTimeout()
            return
        }
        lastActivity = SystemClock.elapsedRealtime()
        schedule(timeoutMillis)
    }

    @JvmStatic
    fun isTimedOut(): Boolean {
        // Once timedOut is set, it stays true until start or stop clears it.
        if (timedOut) return true
        val timeout = timeoutMillis
        if (!running || timeout <= 0) return false
        return SystemClock.elapsedRealtime() - lastActivity >= timeout
    }

    private fun schedule(delay: Long) {
        handler.removeCallbacks(timeoutRunnable)
        // A zero or negative delay posts nothing, so with no limit set the timer never fires.
        if (delay > 0) {
            handler.postDelayed(timeoutRunnable, delay)
        }
    }

    private fun onTimeout() {
        if (timedOut) return
        // If the limit or lastActivity changed after posting, the callback waits out what remains,
        // e.g. a limit of 600000 with 200000 idle re-posts after 400000.
        if (!isTimedOut()) {
            schedule(timeoutMillis - (SystemClock.elapsedRealtime() - lastActivity))
            return
        }
        // Set before logging out, so a later callback or reset returns at once instead of
        // repeating the logout.
        timedOut = true
        appContext?.let {
            WebSessionManager.logOutSession(it)
            // Back to the launcher screen, from where the user logs in again.
            it.startActivity(MyChartManager.getMainActivityIntentInternal(it, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
