/*
 * Holds per-episode readings, lookup maps, detail maps and row lists in process-wide maps keyed by
 * episode id. The lookup, details and rows getters create and store an empty container on first
 * request, so callers fill the returned object in place. Readings are stored only through
 * putReadings, so getReadings returns null until then.
 */
package epic.mychart.android.library.trackmyhealth

/**
 * Storage utility class for readings and their related lookup tables.
 */
object ReadingsStore {

    private val readingsByEpisode = HashMap<String, List<*>>()
    private val lookupByEpisode = HashMap<String, HashMap<Any?, Any?>>()

    private val detailsByEpisode = HashMap<String, HashMap<Any?, Any?>>()
    private val rowsByEpisode = HashMap<String, ArrayList<FlowsheetRowWithReadings>>()

    @JvmStatic
    fun putReadings(episodeId: String, readings: List<*>) {
        // Replaces any list stored earlier for the same episode.
        readingsByEpisode[episodeId] = readings
    }

    @JvmStatic
    fun getReadings(episodeId: String): List<*>? =
        readingsByEpisode[episodeId]

    @JvmStatic
    fun getLookup(episodeId: String): HashMap<Any?, Any?> =
        lookupByEpisode.getOrPut(episodeId) { HashMap() }

    @JvmStatic
    fun getDetails(episodeId: String): HashMap<Any?, Any?> =
        detailsByEpisode.getOrPut(episodeId) { HashMap() }

    @JvmStatic
    fun getRows(episodeId: String): ArrayList<FlowsheetRowWithReadings> =
        rowsByEpisode.getOrPut(episodeId) { ArrayList() }

    @JvmStatic
    fun addRow(episodeId: String, rowWithReadings: FlowsheetRowWithReadings) {
        // Goes through getRows, so the first row added for an episode also creates that episode's
        // list.
        getRows(episodeId).add(rowWithReadings)
    }

    @JvmStatic
    fun clear() {
        // Empties all four maps, so later getters hand out new empty containers rather than ones
        // returned before the clear.
        readingsByEpisode.clear()
        lookupByEpisode.clear()
        detailsByEpisode.clear()
        rowsByEpisode.clear()
    }
}
