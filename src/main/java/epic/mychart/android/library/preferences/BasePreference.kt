/*
 * Holds what every preference row shares, its key, title and optional summary, and decides for the
 * running app build whether the row is shown.
 */
package epic.mychart.android.library.preferences

import epic.mychart.android.library.customobjects.MyChartManager

abstract class BasePreference(
    val key: MyChartPreference,
    val titleRes: Int,
    val summaryRes: Int?,
    private val defaultAvailable: Boolean,
    private val epicSubmittedAvailable: Boolean,
    private val selfSubmittedAvailable: Boolean
) {
    /**
     * Self-submitted is checked first, so it wins if both build checks hold.
     */
    fun isAvailable(): Boolean {
        return when {
            MyChartManager.isSelfSubmittedApp() -> selfSubmittedAvailable
            MyChartManager.isEpicSubmittedApp() -> epicSubmittedAvailable
            else -> defaultAvailable
        }
    }
}
