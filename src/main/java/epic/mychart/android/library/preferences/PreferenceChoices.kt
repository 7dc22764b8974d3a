package epic.mychart.android.library.preferences

/**
 * Pairs a list of any element type with a selected index. The index is not checked against the
 * list bounds.
 */
class PreferenceChoices(
    private val selectedIndex: Int,
    private val items: List<*>) {
    
    fun getItems() = items
    fun getSelectedIndex() = selectedIndex
}
