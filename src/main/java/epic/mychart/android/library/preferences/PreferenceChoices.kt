package epic.mychart.android.library.preferences

/**
 * A section of the preferences screen: its title and its rows.
 */
class PreferenceChoices(
    private val titleRes: Int,
    private val items: List<BasePreference>) {
    
    fun getItems() = items
    fun getTitleRes() = titleRes
}
