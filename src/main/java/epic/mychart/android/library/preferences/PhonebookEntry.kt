package epic.mychart.android.library.preferences

class PhonebookEntry(
    val name: String,
    val url: String
) {
    companion object {
        /**
         * Returns the URL of the first org info server.
         */
        @JvmStatic
        fun getFirstUrl() = MyChartPreferenceSections.getOrgInfoServers().first().url
    }
}
