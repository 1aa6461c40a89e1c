package com.belnovel.mobile.aggregator.fit

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

/**
 * Keyed by DataType.name, the same string readUpdate stores under "data_type", so only these seven
 * types resolve back from work input.
 */
val dataTypeLookup = mapOf(
    DataType.TYPE_STEP_COUNT_DELTA.name to DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_DISTANCE_DELTA.name to DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_HEART_RATE_BPM.name to DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_MOVE_MINUTES.name to DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_WEIGHT.name to DataType.TYPE_WEIGHT,
    DataType.TYPE_CALORIES_EXPENDED.name to DataType.TYPE_CALORIES_EXPENDED,
    DataType.TYPE_NUTRITION.name to DataType.TYPE_NUTRITION
)

/**
 * Instant types are read when an insert notification arrives; aggregate types are read as daily
 * buckets by SummaryWorker.
 */
val instantDataTypes: Set<DataType> = setOf(
    DataType.TYPE_WEIGHT,
    DataType.TYPE_NUTRITION
)

val aggregateDataTypes: Set<DataType> = setOf(
    DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_CALORIES_EXPENDED
)


private fun Iterable<DataType>.toFitnessOptions(): FitnessOptions {
    val builder = FitnessOptions.builder()
    forEach {
        builder.addDataType(it)
    }
    return builder.build()
}

/**
 * Uses the application context so the account lookup never holds an Activity.
 */
private fun Iterable<DataType>.toGoogleAccount(context: Context): GoogleSignInAccount {
    return GoogleSignIn.getAccountForExtension(context.applicationContext, this.toFitnessOptions())
}
