package com.belnovel.mobile.aggregator.fit

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The tag under which disconnect cancels history work. History is now fetched by SummaryWorker,
 * so nothing enqueues this worker and it has nothing left to do.
 */
class HistoryWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result = Result.success()
}
