/*
 * Maps each flowsheet row id to a fixed description: its Health Connect record class, Google Fit
 * scope, icon and name resources, and default unit. Some rows also get the Health Connect metric
 * that sums their records. The table is built once, when the object is first used, and never
 * changes afterwards. Every getter is a lookup by row id and returns null, 0 or the id as text for
 * an id not in the table. Several rows share a record class; for example 32007, 32008 and 32105
 * all use BloodPressureRecord, so a record class alone does not identify a row. The getters are
 * static for Java callers through @JvmStatic.
 */
package epic.mychart.android.library.healthlinks

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.health.connect.client.aggregate.AggregateMetric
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
import epic.mychart.android.library.R
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingUnit
import kotlin.reflect.KClass

/**
 * The flowsheet rows (data types) that can be read from a health app: the Health Connect record
 * type, daily aggregate, Google Fit scope, icon, name and default unit of each row id.
 */
object HealthDataTypes {

    /**
     * unit null means the row has no default unit, so getUnit gives null unless the server names
     * one. aggregateMetric is null for every row except 32001, 32002, 32011 and 32022.
     */
    private class DataType(
        val recordType: KClass<out Record>,
        val scope: GoogleFitScope,
        @DrawableRes val icon: Int,
        @StringRes val name: Int,
        val unit: FlowsheetReadingUnit?,
        val aggregateMetric: AggregateMetric<*>? = null
    )

    /**
     * The table is built with plain puts, so a later put for the same id replaces the earlier one;
     * the order of the explicit rows and the loop below therefore matters.
     */
    private val types: Map<Int, DataType> = HashMap<Int, DataType>().apply {
        /**
         * Steps has no unit of its own and is summed through StepsRecord.COUNT_TOTAL.
         */
        put(32001, DataType(StepsRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_steps, null, StepsRecord.COUNT_TOTAL))
        put(32002, DataType(DistanceRecord::class, GoogleFitScope.LOCATION, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_distance, FlowsheetReadingUnit.Mile, DistanceRecord.DISTANCE_TOTAL))
        put(32003, DataType(WeightRecord::class, GoogleFitScope.BODY, R.drawable.wp_health_links_row_body, R.string.wp_health_data_type_weight, FlowsheetReadingUnit.Pound))
        put(32004, DataType(HeightRecord::class, GoogleFitScope.BODY, R.drawable.wp_health_links_row_body, R.string.wp_health_data_type_height, FlowsheetReadingUnit.Inch))
        put(32005, DataType(HeartRateRecord::class, GoogleFitScope.HEART_RATE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_heart_rate, FlowsheetReadingUnit.CountPerMinute))
        put(32006, DataType(BloodGlucoseRecord::class, GoogleFitScope.BLOOD_GLUCOSE, R.drawable.wp_health_links_row_vitals, R.string.wp_health_data_type_blood_glucose, FlowsheetReadingUnit.MilligramsPerDeciliter))
        /**
         * Systolic and diastolic are separate rows over the same BloodPressureRecord type; only
         * the name resource tells them apart.
         */
        put(32007, DataType(BloodPressureRecord::class, GoogleFitScope.BLOOD_PRESSURE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_systolic, FlowsheetReadingUnit.MillimetersOfMercury))
        put(32008, DataType(BloodPressureRecord::class, GoogleFitScope.BLOOD_PRESSURE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_diastolic, FlowsheetReadingUnit.MillimetersOfMercury))
        put(32009, DataType(BodyTemperatureRecord::class, GoogleFitScope.BODY_TEMPERATURE, R.drawable.wp_health_links_row_vitals, R.string.wp_health_data_type_body_temperature, FlowsheetReadingUnit.DegreesFahrenheit))
        put(32010, DataType(OxygenSaturationRecord::class, GoogleFitScope.OXYGEN_SATURATION, R.drawable.wp_health_links_row_vitals, R.string.wp_health_data_type_oxygen_saturation, null))
        /**
         * Exercise minutes comes from session records summed by EXERCISE_DURATION_TOTAL and has no
         * default unit.
         */
        put(32011, DataType(ExerciseSessionRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_exercise_minutes, null, ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))
        put(32012, DataType(ActiveCaloriesBurnedRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_active_calories, FlowsheetReadingUnit.Kilocalories))
        put(32013, DataType(FloorsClimbedRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_floors, null))
        put(32014, DataType(RestingHeartRateRecord::class, GoogleFitScope.HEART_RATE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_resting_heart_rate, FlowsheetReadingUnit.CountPerMinute))
        put(32015, DataType(RespiratoryRateRecord::class, GoogleFitScope.OXYGEN_SATURATION, R.drawable.wp_health_links_row_vitals, R.string.wp_health_data_type_respiratory_rate, null))
        put(32016, DataType(HydrationRecord::class, GoogleFitScope.NUTRITION, R.drawable.wp_health_links_row_nutrition, R.string.wp_health_data_type_hydration, FlowsheetReadingUnit.FluidOunces))
        put(32017, DataType(BodyFatRecord::class, GoogleFitScope.BODY, R.drawable.wp_health_links_row_body, R.string.wp_health_data_type_body_fat, null))
        put(32018, DataType(LeanBodyMassRecord::class, GoogleFitScope.BODY, R.drawable.wp_health_links_row_body, R.string.wp_health_data_type_lean_body_mass, FlowsheetReadingUnit.Pound))
        put(32019, DataType(Vo2MaxRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_vo2_max, null))
        put(32020, DataType(BasalBodyTemperatureRecord::class, GoogleFitScope.BODY_TEMPERATURE, R.drawable.wp_health_links_row_vitals, R.string.wp_health_data_type_basal_body_temperature, FlowsheetReadingUnit.DegreesFahrenheit))
        put(32021, DataType(HeartRateVariabilityRmssdRecord::class, GoogleFitScope.HEART_RATE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_heart_rate_variability, null))
        put(32022, DataType(WheelchairPushesRecord::class, GoogleFitScope.ACTIVITY, R.drawable.wp_health_links_row_activity, R.string.wp_health_data_type_wheelchair_pushes, null, WheelchairPushesRecord.COUNT_TOTAL))
        /**
         * Calories eaten is the one NutritionRecord row with its own icon and name, in
         * kilocalories.
         */
        put(32035, DataType(NutritionRecord::class, GoogleFitScope.NUTRITION, R.drawable.wp_health_links_row_nutrition, R.string.wp_health_data_type_calories_eaten, FlowsheetReadingUnit.Kilocalories))
        put(32105, DataType(BloodPressureRecord::class, GoogleFitScope.BLOOD_PRESSURE, R.drawable.wp_health_links_row_heart, R.string.wp_health_data_type_blood_pressure, FlowsheetReadingUnit.MillimetersOfMercury))
        // Nutrients by mass (see HealthConnectSupport.getNutritionValue); listed without an icon,
        // so they are synced but get no row of their own on the screen.
        for (rowId in (32026..32063) - 32035) {
            // (32026..32063) - 32035 leaves 37 ids: 38 in the range, minus one. Each gets the
            // shared nutrition name and the gram unit. Removing 32035 keeps the calories-eaten
            // entry above, which a put here would otherwise replace.
            put(rowId, DataType(NutritionRecord::class, GoogleFitScope.NUTRITION, 0, R.string.wp_health_data_type_nutrition, FlowsheetReadingUnit.Gram))
        }
    }

    /**
     * Null for an id that is not in the table.
     */
    @JvmStatic
    fun getRecordType(rowId: Int): KClass<out Record>? = types[rowId]?.recordType

    /**
     * Null both for an unknown id and for a row without an aggregate, so callers cannot tell those
     * two cases apart from this value.
     */
    @JvmStatic
    fun getAggregateMetric(rowId: Int): AggregateMetric<*>? = types[rowId]?.aggregateMetric

    /**
     * Null for an unknown id.
     */
    @JvmStatic
    fun getScope(rowId: Int): GoogleFitScope? = types[rowId]?.scope

    /**
     * @return the row's icon, or 0 when the row has no row of its own on the screen
     */
    @JvmStatic
    fun getIconRes(rowId: Int): Int = types[rowId]?.icon ?: 0

    /**
     * The name is resolved through the given context, so it follows the device language. An
     * unknown id shows as its decimal text, for example 40000 gives "40000". All 37 nutrient rows
     * share one name.
     */
    @JvmStatic
    fun getDisplayName(rowId: Int, context: Context): String =
        types[rowId]?.let { context.getString(it.name) } ?: rowId.toString()

    /**
     * Sorting follows the localized display names, so the order can differ between languages, and
     * the nutrient rows tie with each other.
     */
    @JvmStatic
    fun getSortKey(rowId: Int, context: Context): String = getDisplayName(rowId, context)

    /**
     * @return the unit the server named for the row, else the row's default unit
     */
    @JvmStatic
    fun getUnit(rowId: Int, unitName: String?, source: FlowsheetReadingExternalSource): FlowsheetReadingUnit? =
        unitName?.let { FlowsheetReadingUnit.fromName(it) } ?: types[rowId]?.unit
}
