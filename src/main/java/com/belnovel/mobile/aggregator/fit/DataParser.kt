/*
 * Maps Google Fit data to the app's records: weight points to Weight, meal points to Diabetes with
 * nutrient extras, and a day's aggregate bucket to a Routine. Point records go through stamp,
 * which sets the time and source and an activityID hashed from the point's stream and start time,
 * so reading the same point twice yields the same ID.
 */
package com.belnovel.mobile.aggregator.fit

import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import com.belnovel.mobile.record.Weight
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.TimeUnit

/** Turns what Google Fit returns into records. */
interface DataParser<I, O> {

    fun parse(input: I): O

    /** Each weight point (kg) becomes a Weight record. */
    object WeightParser : DataParser<DataSet, Collection<Record>> {
        override fun parse(input: DataSet): Collection<Record> = input.dataPoints.map { point ->
            Weight().apply {
                // The float is widened to double and rounded half up to two places, so 70.5f
                // becomes 70.50.
                weight = BigDecimal.valueOf(point.getValue(Field.FIELD_WEIGHT).asFloat().toDouble()).setScale(2, RoundingMode.HALF_UP)
                stamp(point, "weight")
            }
        }
    }

    /** Each meal becomes a Diabetes record whose extras hold its nutrients, meal type and food. */
    object NutritionParser : DataParser<DataSet, Collection<Record>> {
        private val nutrients = listOf("calories", "carbs.total", "protein", "fat.total", "sugar", "dietary_fiber")

        override fun parse(input: DataSet): Collection<Record> = input.dataPoints.map { point ->
            Diabetes().apply {
                val values = point.getValue(Field.FIELD_NUTRIENTS)
                // Nutrients missing from the point's map are left out of the extras.
                nutrients.forEach { nutrient -> values.getKeyValue(nutrient)?.let { extras[nutrient] = it } }
                // Unset fields are left out rather than stored as defaults.
                point.getValue(Field.FIELD_MEAL_TYPE).takeIf { it.isSet }?.let { extras["meal_type"] = it.asInt() }
                point.getValue(Field.FIELD_FOOD_ITEM).takeIf { it.isSet }?.let { extras["food_item"] = it.asString() }
                stamp(point, "nutrition")
            }
        }
    }

    /** A day's bucket becomes a Routine of its steps; the other aggregated totals go to its extras. */
    object SummaryParser : DataParser<Bucket, Routine> {
        override fun parse(input: Bucket): Routine = Routine().apply {
            input.dataSets.forEach { dataSet ->
                val point = dataSet.dataPoints.firstOrNull() ?: return@forEach
                if (dataSet.dataType == DataType.TYPE_STEP_COUNT_DELTA) {
                    steps = BigDecimal(point.getValue(Field.FIELD_STEPS).asInt())
                } else {
                    // For other aggregates only the first field is kept, under the data type's
                    // name, as an Int or a Float depending on its format.
                    val field = dataSet.dataType.fields.first()
                    extras[dataSet.dataType.name] =
                        if (field.format == Field.FORMAT_INT32) point.getValue(field).asInt() else point.getValue(field).asFloat()
                }
            }
            // A bucket without step data still gives a Routine, with zero steps.
            if (steps == null) steps = BigDecimal.ZERO
            val day = Instant.ofEpochMilli(input.getStartTime(TimeUnit.MILLISECONDS)).atZone(ZoneId.systemDefault()).toLocalDate()
            timestamp = Date(input.getStartTime(TimeUnit.MILLISECONDS))
            originalSource = GOOGLE_FIT
            // The ID depends only on the bucket's start day in the device's time zone, so
            // refetching a day yields the same ID even when its totals have changed.
            activityID = Record.getHashedString("googlefit:summary:$day")
        }
    }
}

private const val GOOGLE_FIT = "Google Fit"

private fun Record.stamp(point: DataPoint, kind: String) {
    timestamp = Date(point.getEndTime(TimeUnit.MILLISECONDS))
    originalSource = GOOGLE_FIT
    sourcePeripheral = point.dataSource.streamIdentifier
    // The stream identifier plus the nanosecond start time, as in googlefit:weight:<stream>:<ns>,
    // identifies the point, while the record's time is the point's end time.
    activityID = Record.getHashedString("googlefit:$kind:${point.dataSource.streamIdentifier}:${point.getStartTime(TimeUnit.NANOSECONDS)}")
}
