/*
 * Runs a WorkManager job that checks which of two Samsung Health data permissions are granted and,
 * for each granted one, asks the manager to fetch one historical set starting six days before
 * today. Steps permission selects ROUTINE, and exercise permission selects FITNESS. With neither
 * granted, it reports an INVALID_PERMISSION exception on the main thread and returns failure. Any
 * other exception caught is reported the same way, but the worker still returns success.
 */
package com.belnovel.mobile.shealth

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belnovel.common.BelnovelLog
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SHealthReconciliationWorker @JvmOverloads constructor(appContext: Context, params: WorkerParameters, val sHealthManager: SHealthManager = SHealthManager.getInstance(appContext)) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        try {
            val dataStore = sHealthManager.component.dataStore
            val permissionSet = setOf("com.samsung.shealth.step_daily_trend", "com.samsung.health.exercise")
            val permissionMap = dataStore.hasDataPermissions(permissionSet)
            // A key absent from the returned map counts as not granted.
            val hasStepsPermission = permissionMap["com.samsung.shealth.step_daily_trend"]?:false
            val hasExercisePermission = permissionMap["com.samsung.health.exercise"]?:false

            if(hasStepsPermission || hasExercisePermission) {
                if(hasStepsPermission) {
                    // The start date is six days before the run date, so a run on the 10th passes
                    // the 4th.
                    sHealthManager.fetchHistoricalSets(setOf(SHealthSubscription.SHealthHistoricalSet.ROUTINE), LocalDate.now().minusDays(6))
                }
                if(hasExercisePermission) {
                    sHealthManager.fetchHistoricalSets(setOf(SHealthSubscription.SHealthHistoricalSet.FITNESS), LocalDate.now().minusDays(6))
                }
            } else {
                BelnovelLog.e("Cannot reconcile data without permissions. Cancelling worker")
                // Manager callbacks are invoked on the main dispatcher, both here and in the catch
                // block.
                withContext(Dispatchers.Main) {
                    sHealthManager.onException(SHealthException(SHealthError.INVALID_PERMISSION))
                }
                // This is the only failure result, because caught exceptions fall through to
                // success below.
                return Result.failure()
            }
        } catch(e:Exception) {
            withContext(Dispatchers.Main) {
                sHealthManager.onException(e)
            }
        }
        return Result.success()
    }
}
