package epic.mychart.android.library.preferences

class PhonebookEntry(
    val name: String,
    val url: String
) {
    companion object {
        /**
         * Returns the URL of the first minimal section. Throws NoSuchElementException when there
         * are no minimal sections.
         */
        fun getFirstUrl() = MyChartPreferenceSections.getMinimalPreferenceSections().first().url
    }
}
