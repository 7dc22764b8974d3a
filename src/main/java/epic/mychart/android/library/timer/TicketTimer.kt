/*
 * Holds the ticket lifetime in one process-wide property that only setTicketTimeout writes.
 * InactivityTimer reads it when working out its limit.
 */
package epic.mychart.android.library.timer

/**
 * The lifetime of the session ticket the server gives at login (TicketTimeout).
 */
object TicketTimer {
    /**
     * In milliseconds; 0 means no timeout was given.
     */
    @JvmStatic
    var ticketTimeout: Long = 0
        private set

    @JvmStatic
    fun setTicketTimeout(timeoutMillis: Long) {
        ticketTimeout = timeoutMillis
    }
}
