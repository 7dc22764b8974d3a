package epic.mychart.android.library.general

/**
 * An alert shown to a patient.
 */
class MyChartAlert
