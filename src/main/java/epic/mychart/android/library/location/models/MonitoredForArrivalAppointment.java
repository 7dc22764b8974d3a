/*
 * Immutable wrapper for the CSN of the appointment watched for arrival, built by the monitoring
 * manager.
 */
package epic.mychart.android.library.location.models;

/**
 * The appointment whose arrival is being watched for.
 */
public class MonitoredForArrivalAppointment {
    private final String mCsn;

    public MonitoredForArrivalAppointment(String csn) {
        mCsn = csn;
    }

    public String getCsn() {
        return mCsn;
    }
}
