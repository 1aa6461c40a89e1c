/*
 * Keeps a worker in the foreground while the data store holds any subscription. It combines the
 * manager's notification flow with a flow of whether the subscription set is non-empty. Each
 * active pairing with a notification promotes the worker with that notification's id. The first
 * inactive pairing ends collection, and the worker returns success.
 */
package com.belnovel.mobile.shealth

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.belnovel.common.BelnovelLog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile

/**
 * The manager defaults to the shared instance for the given context.
 */
internal class SHealthSubscriptionWorker @JvmOverloads constructor(appContext:Context, workerParams: WorkerParameters,private val sHealthManager: SHealthManager = SHealthManager.getInstance(appContext)) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        // Each notification is shown with the latest subscription set, and the worker returns once
        // that set becomes empty.
        sHealthManager.notificationFlow.combine(
            // keep running only while there are active subscriptions
            sHealthManager.component.dataStore.subscriptions.map { subscriptions -> subscriptions.isNotEmpty() }.distinctUntilChanged()
             ) { notificationParams, active -> notificationParams to active }
            .takeWhile { (_, active) -> active }
            .onCompletion {
                BelnovelLog.i("SHealth Subscriptions completed")
            }
            .collect { (notificationParams, _) ->
                if(notificationParams != null) {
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
