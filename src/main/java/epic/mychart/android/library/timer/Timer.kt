/*
 * Holds the device timeout in one process-wide property that only setDeviceTimeout writes.
 * InactivityTimer uses the smaller positive value of it and the ticket timeout.
 */
package epic.mychart.android.library.timer

/**
 * The device inactivity timeout the server gives at login (DeviceTimeout).
 */
object Timer {
    /**
     * In milliseconds; 0 means no timeout was given.
     */
    @JvmStatic
    var deviceTimeout: Long = 0
        private set

    @JvmStatic
    fun setDeviceTimeout(timeoutMillis: Long) {
        deviceTimeout = timeoutMillis
    }
}
