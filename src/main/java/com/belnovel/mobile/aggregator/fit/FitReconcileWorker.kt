/*
 * Queues a one-time SummaryWorker covering the six days that end yesterday, so recent daily
 * summaries are read again. This worker reports success as soon as the request is enqueued.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.time.LocalDate

class FitReconcileWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {

        // Example: a run on the 10th gives fromDate the 4th and toDate the 9th, as ISO date
        // strings that SummaryWorker parses with LocalDate.parse.
        val data = Data.Builder()
            .putString(SummaryWorker.FROM_DATE_KEY, LocalDate.now().minusDays(6).toString())
            .putString(SummaryWorker.TO_DATE_KEY, LocalDate.now().minusDays(1).toString())
            .build()

        OneTimeWorkRequest.Builder(SummaryWorker::class.java)
            .setInputData(data)
            .addTag("BELNOVEL_FIT_WORK")
            .build().run {
                WorkManager.getInstance(applicationContext).enqueue(this)
            }

        // The same two dates are also returned as this worker's output data.
        return Result.success(data)
    }


}
