package com.belnovel.mobile.shealth

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.belnovel.common.BelnovelLog
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.zip

internal class SHealthSubscriptionWorker @JvmOverloads constructor(appContext:Context, workerParams: WorkerParameters,private val sHealthManager: SHealthManager = SHealthManager.getInstance(appContext)) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        // zip completes when either flow does, so the worker returns once the subscription set
        // becomes empty. Each notification waits for a subscription emission to pair with.
        sHealthManager.notificationFlow.zip(
            // keep running only while there are active subscriptions
            sHealthManager.component.dataStore.subscriptions.takeWhile { subscriptions -> subscriptions.isNotEmpty() }
             ) { notificationParams, _ -> notificationParams }
            .onCompletion {
                BelnovelLog.i("SHealth Subscriptions completed")
            }
            .collect { notificationParams ->
                if(notificationParams != null) {
                    // A null notification leaves the foreground state unchanged.
                    setForegroundAsync(
                        ForegroundInfo(
                            notificationParams.id,
                            notificationParams.notification
                        )
                    )
                }
            }
        return Result.success()
    }
}
