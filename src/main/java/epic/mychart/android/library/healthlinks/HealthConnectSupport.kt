package epic.mychart.android.library.healthlinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.RemoteException
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Volume
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.ServicesAvailableHelper
import epic.mychart.android.library.trackmyhealth.BloodPressureFormatter
import epic.mychart.android.library.trackmyhealth.FlowsheetReading
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingUnit
import epic.mychart.android.library.trackmyhealth.FlowsheetRowValueType
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.HealthLinkUtils
import epic.mychart.android.library.utilities.PreferenceReader
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Helpers for reading Health Connect data and requesting its permissions.
 */
class HealthConnectSupport {
    /**
     * Orders data type ids by their sort key for the given context. compareValues places null keys
     * before non-null ones.
     */
    class DataTypeUnitComparator(private val context: Context) : Comparator<Int> {
        override fun compare(first: Int, second: Int): Int {
            return compareValues(
                HealthDataTypes.getSortKey(first, context),
                HealthDataTypes.getSortKey(second, context)
            )
        }
    }

    companion object HealthConnectRepository {
        /**
         * Returns the source of truth that should be used for the the given settings.
         *
         *
         * If nothing is configured, prefers health connect if eligible and google fit
         * is not linked, otherwise uses google fit.
         *
         *
         * @param context the context
         * @param settings the health connect settings, or null to load them from [context]
         * @return the source of truth
         */
        @JvmStatic
        fun resolveSource(context: Context, settings: HealthConnectSettings? = null): FlowsheetReadingExternalSource {
            // When no settings are passed, they are loaded from the context on every call.
            val resolvedSettings = settings ?: HealthConnectSettings(context)
            // no local data source preference or it isn't available
            return when {
                // The !! relies on hasSourcePreference() being true only when getPreferredSource()
                // is non-null.
                resolvedSettings.hasSourcePreference() -> resolvedSettings.getPreferredSource()!!
                // A linked Google Fit wins even when the device is eligible for Health Connect. An
                // ineligible device always falls back to Google Fit.
                resolvedSettings.isSourceLinked(FlowsheetReadingExternalSource.GOOGLE_FIT) || !isHealthConnectEligible(context) -> FlowsheetReadingExternalSource.GOOGLE_FIT
                else -> FlowsheetReadingExternalSource.HEALTH_CONNECT
            }
        }

        /**
         * Gets the health data source name, based on the source.
         *
         * @param context the context to get localized resources
         * @param source the source of the data
         * @return the source name
         */
        @JvmStatic
        fun getSourceName(context: Context, source: FlowsheetReadingExternalSource?): String {
            // Any other source, including null, gets the Google Fit name.
            return if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                context.getString(R.string.wp_health_connect_name)
            } else {
                context.getString(R.string.wp_google_fit_name)
            }
        }

        /**
         * Gets the blood glucose value for a given unit.
         *
         * @param glucose the blood glucose to be converted.
         * @param unit the desired unit
         * @return a double representing the blood glucose value in the target unit.
         */
        private fun getGlucoseValue(glucose: BloodGlucose, unit: FlowsheetReadingUnit?): Double? {
            return when (unit) {
                FlowsheetReadingUnit.MillimolesPerLiter -> glucose.inMillimolesPerLiter
                FlowsheetReadingUnit.MilligramsPerDeciliter -> glucose.inMilligramsPerDeciliter
                else -> null
            }
        }

        /**
         * Gets the temperature value for a given unit.
         *
         * @param temperature the temperature to be converted.
         * @param unit the desired unit
         * @return a double representing the temperature value in the target unit.
         */
        private fun getTemperatureValue(temperature: Temperature, unit: FlowsheetReadingUnit?): Double? {
            return when (unit) {
                FlowsheetReadingUnit.DegreesFahrenheit -> temperature.inFahrenheit
                FlowsheetReadingUnit.DegreesCelsius -> temperature.inCelsius
                else -> null
            }
        }

        /**
         * Gets the volume value for a given unit.
         *
         * @param volume the volume to be converted.
         * @param unit the desired unit
         * @return a double representing the volume value in the target unit.
         */
        private fun getVolumeValue(volume: Volume, unit: FlowsheetReadingUnit?): Double? {
            return when (unit) {
                FlowsheetReadingUnit.FluidOunces -> volume.inFluidOuncesUs
                FlowsheetReadingUnit.Milliliters -> volume.inMilliliters
                FlowsheetReadingUnit.Liters -> volume.inLiters
                else -> null
            }
        }

        /**
         * Logs a failure reading aggregated data and returns no results.
         *
         * @param e the exception being handled
         * @param orgId the org id, or empty if not associated with a specific org
         * @param dataType the data type
         */
        private fun reportAggregateReadFailure(context: Context?, e: Exception, orgId: String, dataType: Int): List<Nothing>? {
            // Returning null makes the caller's try expression yield null. The async block then
            // exits without output.
            logFailure(context, e, orgId, dataType)
            return null
        }

        /**
         * Logs a failure reading records and returns no results.
         *
         * @param e the exception being handled
         * @param orgId the org id, or empty if not associated with a specific org
         * @param dataType the data type
         */
        private fun reportRecordReadFailure(context: Context?, e: Exception, orgId: String, dataType: Int): List<Nothing>? {
            // Same contract as reportAggregateReadFailure. Null tells the caller to add nothing for this
            // data type.
            logFailure(context, e, orgId, dataType)
            return null
        }

        /**
         * Perform failure logging based on health data and the exception.
         *
         * @param context the context to log from
         * @param e the exception
         * @param orgId the org id, or empty if not associated with a specific org
         * @param dataType the data type
         */
        private fun logFailure(context: Context?, e: Exception, orgId: String, dataType: Int) {
            // Without a context nothing is logged. The caller still treats the read as failed.
            if (context == null) {
                return
            }
            // Exceptions outside these four types are not logged. IOException is logged without
            // the data type.
            when (e) {
                is IllegalStateException -> ErrorLogger.logDataTypeError(context, dataType, e, orgId)
                is IOException -> ErrorLogger.logError(context, e, orgId)
                is RemoteException -> ErrorLogger.logDataTypeError(context, dataType, e, orgId)
                is SecurityException -> ErrorLogger.logDataTypeError(context, dataType, e, orgId)
            }
        }

        /**
         * Collects aggregated readings for a given metric and appends them to the output list.
         *
         * @param aggregates the list of aggregated results
         * @param metric the aggregate metric
         * @param recordType the record type
         * @param dataType the data type
         * @param unitName the unit name
         * @param output the list to append readings to
         * @param latest the latest timestamp
         * @return the updated latest timestamp
         */
        private fun collectAggregateReadings(
            aggregates: List<AggregationResultGroupedByPeriod>,
            metric: AggregateMetric<*>,
            recordType: KClass<out Record>,
            dataType: Int,
            unitName: String?,
            output: MutableList<FlowsheetReading>,
            latest: Long
        ): Long {
            var max = latest
            for (aggregate in aggregates) {
                val result = aggregate.result
                val unit = HealthDataTypes.getUnit(dataType, unitName, FlowsheetReadingExternalSource.HEALTH_CONNECT)
                val value = when (recordType) {
                    // Step and push counts come back as Long and are widened to Double. A result
                    // of another type gives null, and that bucket is skipped.
                    StepsRecord::class -> (result[metric] as? Long)?.toDouble()
                    DistanceRecord::class -> (result[metric] as? Length)?.let {
                        getLengthValue(it, unit, FlowsheetReadingUnit.Mile)
                    }

                    // toMinutes truncates, so a 90-second session gives 1.0.
                    ExerciseSessionRecord::class -> (result[metric] as? Duration)?.toMinutes()?.toDouble()

                    WheelchairPushesRecord::class -> (result[metric] as? Long)?.toDouble()

                    else -> null
                } ?: continue

                // The bucket time is converted through the device's default zone, so the same
                // bucket maps to different epoch millis under a different zone.
                val timestamp = aggregate.startTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // Aggregate readings carry empty location strings and pass true for the flag.
                // Record readings pass false.
                output.add(
                    FlowsheetReading(
                        dataType,
                        timestamp,
                        value,
                        unit,
                        "",
                        "",
                        true,
                        FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                )
                // The max only moves forward. Because it starts from the stored value, the
                // returned timestamp is never below it.
                max = maxOf(max, timestamp)
            }
            return max
        }

        /**
         * Converts a list of Health Connect records to [epic.mychart.android.library.trackmyhealth.FlowsheetReading]s.
         *
         * @param records the records to be converted.
         * @param dataType the type of data.
         * @param unitName the name of the unit.
         * @param output the readings list reference to output into and potentially inserted or converted to a flowsheet row value.
         * @param latest the timestamp of the latest record this function output
         * @return the latest timestamp of all outputted records
         */
        private fun convertRecords(
            records: List<Record>,
            dataType: Int,
            unitName: String?,
            output: MutableList<FlowsheetReading>,
            latest: Long
        ): Long {
            var lastTimestamp = latest
            for (record in records) {
                val loc = record.metadata.dataOrigin.packageName
                val org = record.metadata.id
                // This value is never used for an added reading. Every branch that returns a value
                // assigns the record's time first. Branches that return null are skipped by the
                // continue.
                var date: Instant = Instant.now() // overwritten with the record's own time below
                val unit = HealthDataTypes.getUnit(dataType, unitName, FlowsheetReadingExternalSource.HEALTH_CONNECT)
                val value: Double? = when (record) {
                    is HeightRecord -> {
                        date = record.time
                        getLengthValue(record.height, unit, FlowsheetReadingUnit.Inch)
                    }

                    is WeightRecord -> {
                        date = record.time
                        getMassValue(record.weight, unit)
                    }

                    is LeanBodyMassRecord -> {
                        date = record.time
                        getMassValue(record.mass, unit)
                    }

                    is BodyFatRecord -> {
                        date = record.time
                        record.percentage.value
                    }

                    is HeartRateRecord -> {
                        for (sample in record.samples) {
                            val timestamp = sample.time.toEpochMilli()
                            output.add(FlowsheetReading(dataType, timestamp, sample.beatsPerMinute.toDouble(), FlowsheetReadingUnit.CountPerMinute, loc, org, false, FlowsheetReadingExternalSource.HEALTH_CONNECT))
                            lastTimestamp = maxOf(lastTimestamp, timestamp)
                        }
                        // Each sample becomes its own reading at the sample's time, and the max
                        // timestamp advances per sample. Returning null skips the single-reading
                        // add below.
                        null	 // handled by for loop
                    }

                    is BodyTemperatureRecord -> {
                        date = record.time
                        getTemperatureValue(record.temperature, unit)
                    }

                    is BloodPressureRecord -> {
                        val timestamp = record.time.toEpochMilli()
                        // A 32105 request yields one string reading that holds both pressures
                        // formatted together. Any other data type yields two numeric readings,
                        // 32007 and 32008, that share one timestamp. Either way the branch returns
                        // null, so the shared add at the end of the loop is skipped and the
                        // readings are not added twice.
                        if (dataType == 32105) {
                            val reading = FlowsheetReading(32105, timestamp, loc, false, FlowsheetReadingExternalSource.HEALTH_CONNECT)
                            reading.setValueType(FlowsheetRowValueType.STRING)
                            reading.setValue(BloodPressureFormatter.format(record.systolic.inMillimetersOfMercury, record.diastolic.inMillimetersOfMercury))
                            reading.setUnit(FlowsheetReadingUnit.MillimetersOfMercury)
                            reading.setLocation(org)
                            output.add(reading)
                        } else {
                            output.add(FlowsheetReading(32007, timestamp, record.systolic.inMillimetersOfMercury, FlowsheetReadingUnit.MillimetersOfMercury, loc, org, false, FlowsheetReadingExternalSource.HEALTH_CONNECT))
                            output.add(FlowsheetReading(32008, timestamp, record.diastolic.inMillimetersOfMercury, FlowsheetReadingUnit.MillimetersOfMercury, loc, org, false, FlowsheetReadingExternalSource.HEALTH_CONNECT))
                        }
                        lastTimestamp = maxOf(lastTimestamp, timestamp)
                        null	 // handled specially
                    }

                    is ActiveCaloriesBurnedRecord -> {
                        date = record.startTime
                        getEnergyValue(record.energy, unit)
                    }

                    is FloorsClimbedRecord -> {
                        date = record.startTime
                        record.floors
                    }

                    is NutritionRecord -> {
                        date = record.startTime
                        getNutritionValue(record, dataType, unit)
                    }

                    is RestingHeartRateRecord -> {
                        date = record.time
                        record.beatsPerMinute.toDouble()
                    }

                    is Vo2MaxRecord -> {
                        date = record.time
                        record.vo2MillilitersPerMinuteKilogram
                    }

                    is BasalBodyTemperatureRecord -> {
                        date = record.time
                        getTemperatureValue(record.temperature, unit)
                    }

                    is HydrationRecord -> {
                        date = record.startTime
                        getVolumeValue(record.volume, unit)
                    }

                    is HeartRateVariabilityRmssdRecord -> {
                        date = record.time
                        record.heartRateVariabilityMillis
                    }

                    is RespiratoryRateRecord -> {
                        date = record.time
                        record.rate
                    }

                    is OxygenSaturationRecord -> {
                        date = record.time
                        record.percentage.value
                    }

                    is BloodGlucoseRecord -> {
                        date = record.time
                        getGlucoseValue(record.level, unit)
                    }

                    else -> null  // other instances of Record are not supported
                } ?: continue
                val timestamp = date.toEpochMilli()
                output.add(
                    FlowsheetReading(
                        dataType,
                        timestamp,
                        value,
                        unit,
                        loc,
                        org,
                        false,
                        FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                )
                lastTimestamp = maxOf(lastTimestamp, timestamp)
            }
            return lastTimestamp
        }

        /**
         * Reads daily aggregates for a given metric.
         *
         * @param metric the aggregate metric
         * @param recordType the record type
         * @param dataType the data type
         * @param days the maximum days of data to fetch
         * @param client the Health Connect client
         * @param tokens the map to store the latest change token
         * @return a list of aggregates
         */
        private suspend fun readDailyAggregates(
            metric: AggregateMetric<*>,
            recordType: KClass<out Record>,
            dataType: Int,
            days: Int,
            client: HealthConnectClient,
            tokens: HashMap<Int, String>
        ): List<AggregationResultGroupedByPeriod> {
            // The range starts at local midnight. For example, days = 30 covers the 30 previous
            // full days plus today so far, so up to 31 daily buckets.
            val startTime = LocalDate.now().minusDays(days.toLong()).atStartOfDay()
            val metrics = setOf(metric)
            val timeFilter = TimeRangeFilter.after(startTime)
            val aggregate = AggregateGroupByPeriodRequest(
                metrics = metrics,
                timeRangeFilter = timeFilter,
                timeRangeSlicer = Period.ofDays(1)
            )
            val aggregates = client.aggregateGroupByPeriod(aggregate)

            // No change token is stored when there are no buckets. The next load then reads from
            // the start date again.
            if (aggregates.isEmpty()) {
                return aggregates
            }

            val tokenRequest = ChangesTokenRequest(setOf(recordType))
            val changeToken = client.getChangesToken(tokenRequest)
            tokens[dataType] = changeToken

            return aggregates
        }

        /**
         * Reads one daily aggregate of [metric] for each day on which one of [records] starts.
         */
        private suspend fun aggregateDailyRecords(
            records: List<Record>,
            metric: AggregateMetric<*>,
            client: HealthConnectClient
        ): List<AggregationResultGroupedByPeriod> {
            val aggregates = mutableListOf<AggregationResultGroupedByPeriod>()
            // An empty change list makes no aggregate requests and yields no readings.
            if (records.isEmpty()) {
                return aggregates
            }

            val dates = mutableListOf<LocalDate>()
            for (record in records) {
                val time: Instant? = when (record) {
                    is StepsRecord -> record.startTime
                    is DistanceRecord -> record.startTime
                    is ExerciseSessionRecord -> record.startTime
                    is WheelchairPushesRecord -> record.startTime
                    else -> null
                }
                // The day is taken in the device's default zone. Records of types not listed have
                // no time and request no aggregate.
                val zoned = time?.atZone(ZoneId.systemDefault())
                if (zoned != null) {
                    dates.add(zoned.toLocalDate())
                }
            }

            // Each local day is aggregated once even when several records start on it. For
            // example, three changed step records on one day give one request. Each reading is
            // then that whole day's total, not the changed record's value.
            for (date in dates.distinct()) {
                val request = AggregateGroupByPeriodRequest(
                    metrics = setOf(metric),
                    timeRangeFilter = TimeRangeFilter.between(date.atStartOfDay(), date.atTime(LocalTime.MAX)),
                    timeRangeSlicer = Period.ofDays(1)
                )
                aggregates.addAll(client.aggregateGroupByPeriod(request))
            }
            return aggregates
        }

        /**
         * Gets the length value for a given unit.
         *
         * @param length the length to be converted.
         * @param unit the desired unit
         * @return a double representing the length value in the target unit.
         */
        private fun getLengthValue(length: Length, unit: FlowsheetReadingUnit?, unitIfNull: FlowsheetReadingUnit?): Double? {
            // A null unit falls back to unitIfNull. Daily distance aggregates use Mile and heights
            // use Inch. Any other unit gives null and no reading.
            val toUnit = unit ?: unitIfNull
            return when (toUnit) {
                FlowsheetReadingUnit.Inch -> length.inInches
                FlowsheetReadingUnit.Foot -> length.inFeet
                FlowsheetReadingUnit.Mile -> length.inMiles
                FlowsheetReadingUnit.Meter -> length.inMeters
                FlowsheetReadingUnit.Kilometer -> length.inKilometers
                else -> null
            }
        }

        /**
         * Gets the mass value for a given unit.
         *
         * @param mass the mass to be converted.
         * @param unit the desired unit
         * @return a double representing the mass value in the target unit.
         */
        private fun getMassValue(mass: Mass, unit: FlowsheetReadingUnit?): Double? {
            return when (unit) {
                FlowsheetReadingUnit.Ounce -> mass.inOunces
                FlowsheetReadingUnit.Pound -> mass.inPounds
                FlowsheetReadingUnit.Microgram -> mass.inMicrograms
                FlowsheetReadingUnit.Milligram -> mass.inMilligrams
                FlowsheetReadingUnit.Gram -> mass.inGrams
                FlowsheetReadingUnit.Kilogram -> mass.inKilograms
                else -> null
            }
        }

        /**
         * Gets the nutrition value for a given unit.
         *
         * @param nutrition the nutrition record to get the value from
         * @return the energy or mass of the given field in unit [FlowsheetReadingUnit].
         */
        private fun getNutritionValue(nutrition: NutritionRecord, dataType: Int, unit: FlowsheetReadingUnit?): Double? {
            // 32035 is read as energy. The other listed data types are read as mass, and unknown
            // ones give null.
            if (dataType == 32035) {
                // A missing energy value gives null, so the record adds no reading.
                return nutrition.energy?.let { getEnergyValue(it, unit) }
            }

            val mass = when (dataType) {
                32026 -> nutrition.biotin
                32027 -> nutrition.caffeine
                32028 -> nutrition.calcium
                32029 -> nutrition.chloride
                32030 -> nutrition.cholesterol
                32031 -> nutrition.chromium
                32032 -> nutrition.copper
                32033 -> nutrition.dietaryFiber
                32034 -> nutrition.folate
                32036 -> nutrition.folicAcid
                32037 -> nutrition.iodine
                32038 -> nutrition.iron
                32039 -> nutrition.magnesium
                32040 -> nutrition.manganese
                32041 -> nutrition.molybdenum
                32042 -> nutrition.monounsaturatedFat
                32043 -> nutrition.niacin
                32044 -> nutrition.pantothenicAcid
                32045 -> nutrition.phosphorus
                32046 -> nutrition.polyunsaturatedFat
                32047 -> nutrition.potassium
                32048 -> nutrition.protein
                32049 -> nutrition.riboflavin
                32050 -> nutrition.saturatedFat
                32051 -> nutrition.selenium
                32052 -> nutrition.sodium
                32053 -> nutrition.sugar
                32054 -> nutrition.thiamin
                32055 -> nutrition.totalCarbohydrate
                32056 -> nutrition.totalFat
                32057 -> nutrition.transFat
                32058 -> nutrition.unsaturatedFat
                32059 -> nutrition.vitaminA
                32060 -> nutrition.vitaminB12
                32061 -> nutrition.vitaminB6
                32062 -> nutrition.vitaminC
                32063 -> nutrition.vitaminD
                else -> null
            }

            // Mass converts only to microgram, milligram or gram. Any other unit, or a missing
            // field, gives null.
            return when (unit) {
                FlowsheetReadingUnit.Microgram -> mass?.inMicrograms
                FlowsheetReadingUnit.Milligram -> mass?.inMilligrams
                FlowsheetReadingUnit.Gram -> mass?.inGrams
                else -> null
            }
        }

        /**
         * Gets the energy value for a given unit.
         *
         * @param energy the energy to be converted.
         * @param unit the desired unit
         * @return a double representing the energy value in the target unit.
         */
        private fun getEnergyValue(energy: Energy, unit: FlowsheetReadingUnit?): Double? {
            return when (unit) {
                FlowsheetReadingUnit.Calories -> energy.inCalories
                FlowsheetReadingUnit.Kilocalories -> energy.inKilocalories
                FlowsheetReadingUnit.Joules -> energy.inJoules
                FlowsheetReadingUnit.Kilojoules -> energy.inKilojoules
                else -> null
            }
        }

        /**
         * Returns true if the device and organization are both eligible for Health Connect, false otherwise
         * @param context the context
         * @return true if the device and organization are both eligible for Health Connect, false otherwise
         */
        @JvmStatic
        fun isHealthConnectEligible(context: Context?): Boolean {
            // A null context is never eligible, so onboarding is also never shown without one.
            if (context == null) {
                return false
            }
            val isOrgEnabled = HealthLinkUtils.getBooleanPreference(MyChartManager.sPrefKeyHealthConnect)
            val isUserEnabled = ServicesAvailableHelper.instance.isServiceAvailable(EpicServicesAvailable2024.HEALTH_CONNECT)
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            val isSdkAvailable = sdkStatus != HealthConnectClient.SDK_UNAVAILABLE
            // All three checks must pass. Any SDK status other than SDK_UNAVAILABLE counts as available.
            return isOrgEnabled && isUserEnabled && isSdkAvailable
        }

        /**
         * Returns true if the user should be shown the Health Connect onboarding page
         * @param context the context
         * @return whether the user should be shown the onboarding page
         */
        @JvmStatic
        fun shouldShowOnboarding(context: Context?): Boolean {
            val isEligible = isHealthConnectEligible(context)
            if (!isEligible) {
                return false
            }

            // onboarding is complete, don't show it anymore
            if (PreferenceReader.getString("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE", false) == "1") {
                return false
            }

            // show again once the snooze date has passed, or if there is none
            val snoozeDate = DateUtil.parseDate(
                PreferenceReader.getString("epic.mychart.android.library.healthlinks#SNOOZE_DATE", false),
                DateUtil.DateFormatType.SERVER
            )
            // No snooze date means onboarding shows. A snooze date only hides it while that date
            // is still in the future.
            return snoozeDate == null || snoozeDate < Date()
        }

        /**
         * Stable-sorts health data types by their sort key.
         *
         * @param context context used to get resources for the data type
         * @param rowTypes the data types
         * @return the sorted [rowTypes]
         */
        @JvmStatic
        fun sortDataTypes(context: Context, rowTypes: IntArray): IntArray {
            // sortedWith is stable, so types with equal sort keys keep their input order. A new
            // array is returned, and rowTypes is not changed.
            return rowTypes.sortedWith(DataTypeUnitComparator(context)).toIntArray()
        }

        /**
         * Loads readings for already-linked data types.
         *
         * @param context the context
         * @param orgId the org ID
         * @param linkId the link ID
         * @param days the maximum days of data to load
         * @param dataTypes the set of data types
         * @param units the data type units
         * @param client the Health Connect client
         * @param tokens the change token map
         * @return a map of data type to readings
         */
        @JvmStatic
        fun loadLinkedReadings(
            context: Context?,
            orgId: String,
            linkId: String,
            days: Int,
            dataTypes: IntArray,
            units: Map<Int, String>,
            client: HealthConnectClient,
            tokens: HashMap<Int, String>
        ): Map<Int, List<FlowsheetReading>> {
            val output = mutableMapOf<Int, List<FlowsheetReading>>()
            // The calling thread is blocked until every per-type read has finished. The output map
            // is returned only after that.
            runBlocking {
                val deferreds = mutableListOf<Deferred<Unit>>()

                val changeTokens = LinkUnitMapper.getChangeTokens(linkId, dataTypes)
                for (dataType in dataTypes) {
                    val changeToken = changeTokens[dataType]
                    // Data types with no record type are skipped and never appear in the output.
                    val record = HealthDataTypes.getRecordType(dataType) ?: continue
                    val latest = SyncTimestamps.getLatestTimestamp(linkId, dataType)

                    val readings = mutableListOf<FlowsheetReading>()
                    val aggregateMetric = HealthDataTypes.getAggregateMetric(dataType)

                    if (aggregateMetric != null) {
                        deferreds.add(
                            async {
                                val aggregates: List<AggregationResultGroupedByPeriod>? = try {
                                    // The string from LinkUnitMapper.getChangeTokens is used as a
                                    // change token. When it is present, only changes since that
                                    // token are read and re-aggregated per day. When it is blank,
                                    // everything from the start date is read.
                                    if (!changeToken.isNullOrBlank()) {
                                        val changes = readChangesPaged(days, record, dataType, client, changeToken, tokens)
                                        aggregateDailyRecords(changes, aggregateMetric, client)
                                    } else {
                                        // no stored change token for this, so aggregate from the start date
                                        readDailyAggregates(aggregateMetric, record, dataType, days, client, tokens)
                                    }
                                } catch (e: Exception) {
                                    // Cancellation is rethrown so the cancellation of runBlocking
                                    // propagates, instead of being logged and treated as a read
                                    // failure.
                                    if (e is CancellationException) {
                                        throw e
                                    }
                                    reportAggregateReadFailure(context, e, orgId, dataType)
                                }

                                // After a failure the data type is left out of the output, and its
                                // stored latest timestamp is unchanged.
                                if (aggregates == null) {
                                    return@async
                                }

                                val maxTimestamp = collectAggregateReadings(aggregates, aggregateMetric, record, dataType, units[dataType], readings, latest)
                                // The stored timestamp is updated only when at least one reading
                                // was produced, so an empty result never resets it.
                                if (readings.isNotEmpty()) {
                                    output[dataType] = readings
                                    SyncTimestamps.setLatestTimestamp(linkId, dataType, maxTimestamp)
                                }
                            }
                        )
                        // Types with an aggregate metric must not also go through the raw record
                        // path below.
                        continue
                    }

                    // data types without an aggregate metric are read as raw records
                    deferreds.add(
                        async {
                            val records: List<Record>? = try {
                                if (!changeToken.isNullOrBlank()) {
                                    readChangesPaged(days, record, dataType, client, changeToken, tokens)
                                } else {
                                    // no stored change token for this, so read from the start date
                                    readRecordsPaged(days, record, dataType, client, tokens, null)
                                }
                            } catch (e: Exception) {
                                if (e is CancellationException) {
                                    throw e
                                }
                                reportRecordReadFailure(context, e, orgId, dataType)
                            }

                            if (records == null) {
                                return@async
                            }

                            val maxTimestamp = convertRecords(records, dataType, units[dataType], readings, latest)
                            if (readings.isNotEmpty()) {
                                output[dataType] = readings
                                SyncTimestamps.setLatestTimestamp(linkId, dataType, maxTimestamp)
                            }
                        }
                    )
                }
                // The output is complete once this returns. A failure that escapes an async block
                // is rethrown here.
                deferreds.awaitAll()
                Unit
            }
            return output
        }

        /**
         * Reads all pages of records in the time range starting [days] days ago.
         *
         * @param days the maximum days of data to fetch
         * @param recordType the record type
         * @param dataType the data type
         * @param client the Health Connect client
         * @param tokens the map to store the latest change token
         * @param pageToken the page token for pagination
         * @return list of records from this page and all following pages
         */
        private suspend fun readRecordsPaged(
            days: Int,
            recordType: KClass<out Record>,
            dataType: Int,
            client: HealthConnectClient,
            tokens: HashMap<Int, String>,
            pageToken: String?
        ): MutableList<Record> {
            val records = mutableListOf<Record>()

            // Unlike the aggregate path, the start here keeps the current time of day. At 15:00
            // with days = 7, it starts at 15:00 seven days ago, not at midnight.
            val cal = Calendar.getInstance()
            cal.time = Date()
            cal.add(Calendar.DAY_OF_MONTH, -days)
            val start = cal.time.toInstant()
            val timeFilter = TimeRangeFilter.after(start)
            val request = ReadRecordsRequest(
                recordType = recordType,
                timeRangeFilter = timeFilter,
                pageToken = pageToken
            )
            val response = client.readRecords(request)
            records.addAll(response.records)

            // Pages are read recursively, and each page's records come before those of the pages
            // after it. Only the call that handles the last page requests a change token.
            if (!StringUtils.isNullOrEmpty(response.pageToken)) {
                records.addAll(readRecordsPaged(days, recordType, dataType, client, tokens, response.pageToken))
                return records
            }

            if (records.isEmpty()) {
                return records
            }

            val changeToken = client.getChangesToken(ChangesTokenRequest(setOf(recordType)))
            tokens[dataType] = changeToken
            return records
        }

        /**
         * Reads paged records using change tokens.
         *
         * @param days the maximum days of data to fetch
         * @param recordType the record type
         * @param dataType the data type
         * @param client the Health Connect client
         * @param token the change token to read from
         * @param tokens the map to store the latest change token
         * @return list of records after [token], or of the last [days] days if [token] has expired
         */
        private suspend fun readChangesPaged(
            days: Int,
            recordType: KClass<out Record>,
            dataType: Int,
            client: HealthConnectClient,
            token: String,
            tokens: HashMap<Int, String>
        ): MutableList<Record> {
            val records = mutableListOf<Record>()

            val changes = client.getChanges(token)
            if (changes.changesTokenExpired) {
                // token expired, so read everything from the start date, which stores a fresh token
                return readRecordsPaged(days, recordType, dataType, client, tokens, null)
            }

            val allChanges = changes.changes
            for (change in allChanges) {
                // Only upserted records are kept. Deletions produce no reading and remove nothing
                // from the output.
                if (change is UpsertionChange) {
                    records.add(change.record)
                }
            }

            // When hasMore is false, nextChangesToken is kept as this data type's token and reading
            // stops. Otherwise reading continues from nextChangesToken, and the final recursive call
            // stores the token.
            if (!changes.hasMore) {
                tokens[dataType] = changes.nextChangesToken
                return records
            }

            records.addAll(readChangesPaged(days, recordType, dataType, client, changes.nextChangesToken, tokens))
            return records
        }

        /**
         * Launches a permission request for the given data types.
         *
         * @param dataTypes the data types whose read permissions are requested
         * @param client the Health Connect client
         * @param fragment the fragment to launch from
         * @param launcher the permission launcher
         * @param callback called with the granted permissions if all are already granted
         */
        @JvmStatic
        fun launchPermissionRequest(
            dataTypes: Set<Number>,
            client: HealthConnectClient,
            fragment: Fragment,
            launcher: ActivityResultLauncher<Set<String>>,
            callback: ActivityResultCallback<Set<String>>
        ) {
            // Data types with no record type add no permission. If none map, perms is empty,
            // containsAll is true, and the callback runs without a prompt.
            val perms = HashSet<String>()
            for (dt in dataTypes) {
                val rt = HealthDataTypes.getRecordType(dt.toInt())
                if (rt != null) {
                    perms.add(HealthPermission.getReadPermission(rt))
                }
            }

            // The coroutine is tied to the fragment's lifecycle. If the fragment is destroyed
            // first, neither the callback nor the launcher runs.
            fragment.lifecycleScope.launch {
                val currentGranted = client.permissionController.getGrantedPermissions()
                // Only a HealthLinksFragment is told about the current grants, and only when
                // something is already granted.
                if (currentGranted.isNotEmpty() && fragment is HealthLinksFragment) {
                    fragment.applyGrantedPermissions(currentGranted, false)
                }

                // The callback gets the full granted set, which may hold more than was requested.
                // The launcher runs only when at least one permission is missing.
                if (currentGranted.containsAll(perms)) {
                    callback.onActivityResult(currentGranted)
                } else {
                    launcher.launch(perms)
                }
            }
        }

        /**
         * Returns an intent to launch the Play Store to install the Health Connect app.
         *
         * @return an [Intent] for the Play Store
         */
        @JvmStatic
        fun createPlayStoreIntent(): Intent {
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.healthdata")
            )
        }
    }
}
