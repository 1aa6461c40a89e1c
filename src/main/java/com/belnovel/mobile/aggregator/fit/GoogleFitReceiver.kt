/*
 * Receives Google Fit data-update broadcasts and turns qualifying ones into delayed FitReadWorker
 * jobs. Nutrition updates of any operation type are widened to whole local days. Other instant
 * types are queued only for inserts, using their exact window. Any other type, or an intent that
 * carries no notification, is ignored.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataUpdateNotification
import com.belnovel.common.BelnovelLog

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit

class GoogleFitReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        BelnovelLog.i("Received Google Fit Notification")
        DataUpdateNotification.getDataUpdateNotification(intent)?.let {
            // Example: a nutrition update from 10:15 to 14:00 on one day becomes a window from
            // 00:00:00 to 23:59:59 local time on that day; an update spanning two days covers both
            // whole days.
            if (it.dataType == DataType.TYPE_NUTRITION) {
                // Nutrition updates are re-read for the whole local days they cover
                readUpdate(
                    context,
                    it.dataType,
                    it.dataSource,
                    Instant.ofEpochMilli(it.getUpdateStartTime(TimeUnit.MILLISECONDS)).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    Instant.ofEpochMilli(it.getUpdateEndTime(TimeUnit.MILLISECONDS)).atZone(ZoneId.systemDefault()).toLocalDate().atTime(23,59,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                )
            } else if (instantDataTypes.contains(it.dataType) && it.operationType == DataUpdateNotification.OPERATION_INSERT) {
                readUpdate(context,it.dataType, it.dataSource, it.getUpdateStartTime(TimeUnit.MILLISECONDS), it.getUpdateEndTime(TimeUnit.MILLISECONDS))
            }
        }
    }

    /**
     * The job input holds the type name, the source's stream identifier and the window in epoch
     * milliseconds under the keys data_type, data_source, start_time and end_time.
     */
    internal fun readUpdate(context: Context, dataType: DataType, dataSource: DataSource, startTime: Long, endTime: Long) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(FitReadWorker::class.java).apply {
            setInputData(
                Data.Builder()
                    .putString("data_type", dataType.name)
                    .putString("data_source", dataSource.streamIdentifier)
                    .putLong("start_time", startTime - 1)
                    .putLong("end_time", endTime)
                    .build()
            )
            // The job runs no sooner than two seconds after the broadcast; the tag is the same one
            // FitReconcileWorker uses for its requests.
            setInitialDelay(2, TimeUnit.SECONDS)
            addTag("BELNOVEL_FIT_WORK")
        }.build())
    }
}
