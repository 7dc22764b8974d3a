// STAND-IN for the Health Connect device service, which Robolectric lacks. Handed in with
// HealthConnectSettings.setClient(StandInHealthConnectClient()); the code then gets it from
// HealthConnectSettings.getClient in place of HealthConnectClient.getOrCreate. (The SDK status
// reads available once a "healthconnect" system service is registered, e.g. with
// shadowOf(application).setSystemService("healthconnect", Any()).) It keeps the records put in with putRecords and
// grants the permissions listed in grantedPermissions; daily aggregates come back empty.
package epic.mychart.android.library.healthlinks

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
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
import java.time.Instant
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

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = throw UnsupportedOperationException()

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val start = request.timeRangeFilter.startTime
        @Suppress("UNCHECKED_CAST")
        val found = synchronized(this) { records.filter { request.recordType.isInstance(it) } } as List<T>
        return ReadRecordsResponse(found.filter { start == null || !timeOf(it).isBefore(start) }, null)
    }

    /** A token is the record type's name and the number of records kept when it was given. */
    override suspend fun getChangesToken(request: ChangesTokenRequest): String =
        "${request.recordTypes.first().qualifiedName}@${synchronized(this) { records.size }}"

    override suspend fun getChanges(changesToken: String): ChangesResponse {
        val (type, from) = changesToken.split("@")
        val changed = synchronized(this) { records.drop(from.toInt()).filter { it::class.qualifiedName == type } }
        return ChangesResponse(changed.map { UpsertionChange(it) }, "$type@${synchronized(this) { records.size }}", false, false)
    }

    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> = emptyList()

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
