// STAND-IN for the Health Connect device service, which Robolectric lacks. Handed in with
// HealthConnectSettings.setClient(StandInHealthConnectClient()); the code then gets it from
// HealthConnectSettings.getClient in place of HealthConnectClient.getOrCreate. (The SDK status
// reads available once a "healthconnect" system service is registered, e.g. with
// shadowOf(application).setSystemService("healthconnect", Any()).) It keeps the records put in with putRecords and
// grants the permissions listed in grantedPermissions; period aggregates sum those records per slice.
package epic.mychart.android.library.healthlinks

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass

class StandInHealthConnectClient : HealthConnectClient {
    /** The permissions this stand-in reports as granted. */
    val grantedPermissions: MutableSet<String> = HashSet()

    private val records = ArrayList<Record>()

    @Synchronized
    fun putRecords(vararg added: Record) {
        records.addAll(added)
    }

    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = HashSet(grantedPermissions)
        override suspend fun revokeAllPermissions() = grantedPermissions.clear()
    }

    /**
     * Writing, updating, deleting, reading one record by id, and the plain and duration-grouped
     * aggregates all throw here; the library's client carries them out.
     */
    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = throw UnsupportedOperationException()

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val start = request.timeRangeFilter.startTime
        @Suppress("UNCHECKED_CAST")
        val found = synchronized(this) { records.filter { request.recordType.isInstance(it) } } as List<T>
        // Only the record type and the filter's start instant are applied. The end time, a
        // local-time start, the page size and the page token are ignored, and no next-page token
        // is returned, unlike the library.
        return ReadRecordsResponse(found.filter { start == null || !timeOf(it).isBefore(start) }, null)
    }

    /** A token is the record type's name and the number of records kept when it was given. */
    override suspend fun getChangesToken(request: ChangesTokenRequest): String =
        "${request.recordTypes.first().qualifiedName}@${synchronized(this) { records.size }}"

    override suspend fun getChanges(changesToken: String): ChangesResponse {
        val (type, from) = changesToken.split("@")
        val changed = synchronized(this) { records.drop(from.toInt()).filter { it::class.qualifiedName == type } }
        // Changes here are only upsertions of the token's one record type added since the token
        // was given, with no deletions, expiry or further pages. The library's tokens cover every
        // requested type and also report deletions.
        return ChangesResponse(changed.map { UpsertionChange(it) }, "$type@${synchronized(this) { records.size }}", false, false)
    }

    /** The totals the code asks for, one group per slice of the range that has records of the metric. */
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        // The request keeps its parts internal to the library.
        fun <T> part(name: String) = request.javaClass.getMethod("get${name}\$connect_client_release").invoke(request) as T
        val filter = part<TimeRangeFilter>("TimeRangeFilter")
        val end = filter.localEndTime ?: LocalDateTime.now()
        val groups = ArrayList<AggregationResultGroupedByPeriod>()
        var start = filter.localStartTime!!
        while (start.isBefore(end)) {
            val next = (start + part<Period>("TimeRangeSlicer")).let { if (it.isBefore(end)) it else end }
            val inSlice = synchronized(this) { records.filter { timeOf(it).atZone(ZoneId.systemDefault()).toLocalDateTime().let { t -> !t.isBefore(start) && t.isBefore(next) } } }
            val longs = HashMap<String, Long>()
            val doubles = HashMap<String, Double>()
            for (metric in part<Set<AggregateMetric<*>>>("Metrics")) {
                // Only the four metrics in totals are summed, and any other metric that is asked
                // for is left out, where the library would compute it.
                val values = inSlice.mapNotNull { totals[metric]?.invoke(it) }
                if (values.isEmpty()) continue
                if (values[0] is Long) longs[metric.metricKey] = values.sumOf { it.toLong() } else doubles[metric.metricKey] = values.sumOf { it.toDouble() }
            }
            if (longs.isNotEmpty() || doubles.isNotEmpty()) groups.add(AggregationResultGroupedByPeriod(AggregationResult(longs, doubles, emptySet()), start, next))
            start = next
        }
        return groups
    }

    /** What each total the code reads adds up from a record, in the unit the library keeps it in. */
    private val totals: Map<AggregateMetric<*>, (Record) -> Number?> = mapOf(
        StepsRecord.COUNT_TOTAL to { r -> (r as? StepsRecord)?.count },
        DistanceRecord.DISTANCE_TOTAL to { r -> (r as? DistanceRecord)?.distance?.inMeters },
        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL to { r -> (r as? ExerciseSessionRecord)?.let { Duration.between(it.startTime, it.endTime).toMillis() } },
        WheelchairPushesRecord.COUNT_TOTAL to { r -> (r as? WheelchairPushesRecord)?.count })

    /** The record's time, or the start time of a record over a time span. */
    private fun timeOf(record: Record): Instant =
        record.javaClass.methods.first { it.name == "getTime" || it.name == "getStartTime" }.invoke(record) as Instant

    override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException()
    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
        throw UnsupportedOperationException()
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = throw UnsupportedOperationException()
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = throw UnsupportedOperationException()
    override suspend fun aggregate(request: AggregateRequest): AggregationResult = throw UnsupportedOperationException()
    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> =
        throw UnsupportedOperationException()
}
