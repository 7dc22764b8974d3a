/*
 * Forwards to InactivityTimer.reset, which does nothing unless the timer was started.
 */
package epic.mychart.android.library.timer

/**
 * Entry point for restarting the session timer when the session is used.
 */
object TimerManager {
    @JvmStatic
    fun resetSessionTimer() {
        InactivityTimer.reset()
    }
}
