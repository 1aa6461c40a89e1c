package com.belnovel.mobile.aggregator.fit

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Reads the type and window that GoogleFitReceiver was notified of; the read submits the records. */
class FitReadWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val dataType = dataTypeLookup[inputData.getString("data_type")] ?: return Result.failure()
        return try {
            BelnovelFitManager.read(setOf(dataType), inputData.getLong("start_time", 0), inputData.getLong("end_time", System.currentTimeMillis()))
            Result.success()
        } catch (e: Exception) {
            BelnovelFitManager.onError(e)
            Result.failure()
        }
    }
}
