/*
 * Background worker that reads bucketed summaries for a date range through BelnovelFitManager. It
 * defaults to yesterday through today when the input dates are missing.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.fitness.data.DataType

import java.time.LocalDate

class SummaryWorker @JvmOverloads constructor(context: Context, workerParams: WorkerParameters, private val fitManager: BelnovelFitManager = BelnovelFitManager) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            val from = inputData.getString(FROM_DATE_KEY)?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(1)
            val to = inputData.getString(TO_DATE_KEY)?.let { LocalDate.parse(it) } ?: LocalDate.now()

            with(fitManager) {
                // Keeps the subscribed types the manager reports access for that are also
                // aggregate types. Step count delta is always added, so the requested set is never
                // empty.
                val dataTypes =
                    hasDataAccess(currentSubscriptions().toSet()).filter { it.value }.keys.intersect(aggregateDataTypes)
                readBucket(setOf(DataType.TYPE_STEP_COUNT_DELTA) + dataTypes, from, to)
            }
            // Success is returned once the read has started; errors from the asynchronous read
            // reach onError, not this result.
            Result.success()
        } catch (e: Exception) {
            // Synchronous failures, such as an unparseable date string or an unset delegate, are
            // reported and fail this work.
            BelnovelFitManager.onError(e)
            Result.failure()
        }
    }

    companion object {
        const val FROM_DATE_KEY = "fromDate"
        const val TO_DATE_KEY = "toDate"
    }

}
