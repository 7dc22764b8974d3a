package epic.mychart.android.library.api.interfaces

import epic.mychart.android.library.general.MyChartAlert

/**
 * A patient of the library's public API.
 */
interface IWPPatient : IWPPerson {
    /**
     * The alerts shown for this patient.
     */
    val alerts: MutableList<MyChartAlert?>

    /**
     * The patient's index among the current user's patients.
     */
    fun getPatientIndex(): Int
}
