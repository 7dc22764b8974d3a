// STAND-IN for Google's Fitness service, which cannot be reached here. The app's Google Fit sync
// reads from it (HealthConnectSettings.getGoogleFitClient(); a test may hand in its own). It keeps
// the readings put in with putReadings and answers, for a signed-in account (a refresh token), a
// row's readings taken after the time asked for.
package epic.mychart.android.library.healthlinks

import epic.mychart.android.library.trackmyhealth.FlowsheetReading

class StandInGoogleFitClient : GoogleFitClient {
    private val readings = ArrayList<FlowsheetReading>()

    @Synchronized
    fun putReadings(vararg added: FlowsheetReading) {
        readings.addAll(added)
    }

    @Synchronized
    override fun readData(refreshToken: String?, clientId: String?, clientSecret: String?, rowId: Int, afterMillis: Long): List<FlowsheetReading> {
        require(!refreshToken.isNullOrBlank()) { "no refresh token: not signed in" }
        return readings.filter { it.dataType == rowId && it.timeMillis > afterMillis }
    }
}
