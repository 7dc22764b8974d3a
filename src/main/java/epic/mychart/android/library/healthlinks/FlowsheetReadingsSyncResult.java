/*
 * Lists the outcomes a readings upload can end in, from full success to partial success.
 */
package epic.mychart.android.library.healthlinks;

/**
 * Outcome of sending readings to the server.
 */
public enum FlowsheetReadingsSyncResult {
    SUCCESS,
    FAILURE,
    TIMEOUT,
    BAD_VERSION,
    DISCONNECTED,
    INVALID_DATA,
    PARTIAL_SUCCESS
}
