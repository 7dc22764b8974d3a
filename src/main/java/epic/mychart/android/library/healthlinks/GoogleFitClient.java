package epic.mychart.android.library.healthlinks;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import java.util.List;

/**
 * Google's Fitness service as the Google Fit sync reads it, for the account that a refresh token
 * from {@link HealthLinksSync#authorize} stands for. The app's client is
 * {@link HealthConnectSettings#getGoogleFitClient}.
 */
public interface GoogleFitClient {
    /**
     * @return the row's readings taken after the time
     */
    List<FlowsheetReading> readData(String refreshToken, String clientId, String clientSecret, int rowId, long afterMillis) throws Exception;
}
