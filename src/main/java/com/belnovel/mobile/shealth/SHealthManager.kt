/*
 * Bridges Samsung Health into the Session: getInstance builds one manager, which reads step and
 * exercise entries through HealthDataStore, turns each into a Routine record and submits them. The
 * subscriptions live in a state flow inside the component. subscribe and unsubscribe change that
 * flow and schedule or cancel named WorkManager jobs, and notificationFlow rebuilds the sync
 * notification on every change. onException routes errors from other code to the listener.
 */
package com.belnovel.mobile.shealth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.Session
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/** Reads the user's Samsung Health steps and exercise into the Session. */
class SHealthManager private constructor(private val context: Context, private val healthStore: HealthDataStore) {

    /**
     * Pairs the notification with the NOTIFICATION_ID that goes with it.
     */
    class NotificationParams(val id: Int, val notification: Notification)

    class SHealthComponent(val dataStore: SHealthDataStore)

    /** The user's permissions, and the subscriptions that the app keeps in sync. */
    class SHealthDataStore(private val healthStore: HealthDataStore) {
        /**
         * update and updateAndGet apply their change atomically, so concurrent calls keep each
         * other's sets. Equal data-class subscriptions collapse to one entry.
         */
        val subscriptions = MutableStateFlow<Set<SHealthSubscription>>(emptySet())

        /**
         * Queries each permission key separately; an empty set gives an empty map.
         */
        fun hasDataPermissions(permissions: Set<String>): Map<String, Boolean> =
            permissions.associateWith { healthStore.isPermissionAcquired(it) }
    }

    val component = SHealthComponent(SHealthDataStore(healthStore))

    var listener: AggregatorManager.AggregatorListener? = null

    /** The notification shown while subscriptions sync, or null once there are none. */
    val notificationFlow: Flow<NotificationParams?> = component.dataStore.subscriptions.map { subscriptions ->
        if (subscriptions.isEmpty()) null else NotificationParams(NOTIFICATION_ID, syncNotification(subscriptions))
    }

    /** Reads each set from the start of the day to now and submits its records to the Session. */
    fun fetchHistoricalSets(sets: Set<SHealthSubscription.SHealthHistoricalSet>, from: LocalDate) {
        // The start is local midnight of from in the device's time zone, so passing today reads
        // only today's entries up to now.
        val start = from.atStartOfDay(ZoneId.systemDefault()).toInstant()
        // Each set is read separately and the results are flattened into one list, so both data
        // types go out in a single submit.
        val records = sets.flatMap { set ->
            healthStore.read(set.dataType, start, Instant.now()).map { entry ->
                when (set) {
                    SHealthSubscription.SHealthHistoricalSet.ROUTINE -> routine(entry, "steps")
                    // Exercise entries also become Routine records: the entry's count, or zero,
                    // becomes steps, and three exercise values are copied into extras.
                    SHealthSubscription.SHealthHistoricalSet.FITNESS -> routine(entry, "exercise").apply {
                        extras["exercise_type"] = entry.values["exercise_type"]
                        extras["duration"] = entry.values["duration"]
                        extras["calorie"] = entry.values["calorie"]
                    }
                }
            }
        }
        BelnovelLog.i("Read ${records.size} Samsung Health records from $from")
        if (records.isNotEmpty()) {
            Session.getInstance().submitRecords(records)
        }
    }

    /**
     * Keeps the sets in sync, as BelnovelFitManager.subscribe does for Google Fit: they join the
     * subscriptions, the reconciliation runs daily and the subscription worker shows its
     * notification while any remain.
     */
    @Throws(PackageAccessException::class)
    fun subscribe(sets: Set<SHealthSubscription>) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        addSubscriptions(sets)
    }

    /** Takes the set out; with none left the subscription worker ends and the reconciliation stops. */
    @Throws(PackageAccessException::class)
    fun unsubscribe(set: SHealthSubscription) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        removeSubscription(set)
    }

    internal fun addSubscriptions(sets: Set<SHealthSubscription>) {
        // Adds by union, so subscribing to a set that is already present leaves the set unchanged.
        component.dataStore.subscriptions.update { it + sets }
        val workManager = WorkManager.getInstance(context)
        // KEEP leaves an already scheduled daily reconciliation alone, so repeated subscribe calls
        // do not restart its one-day period.
        workManager.enqueueUniquePeriodicWork(RECONCILIATION_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SHealthReconciliationWorker::class.java, 1, TimeUnit.DAYS).build())
        // KEEP also means a subscription job that is already queued or running is not replaced.
        workManager.enqueueUniqueWork(SUBSCRIPTION_WORK, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(SHealthSubscriptionWorker::class.java))
    }

    internal fun removeSubscription(set: SHealthSubscription) {
        // updateAndGet returns the set after removal. Only an empty result cancels the
        // reconciliation, and the subscription job is not cancelled here.
        if (component.dataStore.subscriptions.updateAndGet { it - set }.isEmpty()) {
            WorkManager.getInstance(context).cancelUniqueWork(RECONCILIATION_WORK)
        }
    }

    fun onException(exception: Exception) {
        // Aggregator exceptions, SHealthException among them, pass through as they are; anything
        // else is wrapped, so the listener always receives an AggregatorException.
        val error = exception as? AggregatorException ?: AggregatorException(exception = exception)
        BelnovelLog.e(error)
        listener?.onException(error)
    }

    private fun routine(entry: HealthDataStore.Entry, kind: String): Record = Routine().apply {
        // A missing or non-numeric count gives 0 steps, and a fractional one is truncated, so 12.7
        // becomes 12.
        steps = BigDecimal.valueOf((entry.values["count"] as? Number)?.toLong() ?: 0L)
        timestamp = Date.from(entry.start)
        originalSource = SOURCE
        // Hashes the kind and the entry's start, so reading the same entry again gives the same
        // id, while steps and exercise entries with the same start get different ids.
        activityID = Record.getHashedString("shealth:$kind:${entry.start}")
    }

    private fun syncNotification(subscriptions: Set<SHealthSubscription>): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every build, and this step is skipped when the
        // NotificationManager is null.
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, SOURCE, NotificationManager.IMPORTANCE_LOW))
        // The text lists the subscribed sets in lower case, sorted and comma-joined; for example,
        // fitness, routine.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Syncing $SOURCE")
            .setContentText(subscriptions.map { it.historicalSet.name.lowercase() }.sorted().joinToString())
            .build()
    }

    companion object {
        const val STEPS = "com.samsung.shealth.step_daily_trend"
        const val EXERCISE = "com.samsung.health.exercise"
        private const val SOURCE = "Samsung Health"
        private const val CHANNEL = "belnovel_shealth_sync"
        private const val NOTIFICATION_ID = 7301
        private const val RECONCILIATION_WORK = "belnovel_shealth_reconciliation"
        private const val SUBSCRIPTION_WORK = "belnovel_shealth_subscription"

        @Volatile
        private var instance: SHealthManager? = null

        @JvmStatic
        fun getInstance(context: Context): SHealthManager = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads from each building a
            // manager; keeping the application context avoids holding on to an activity.
            instance ?: SHealthManager(context.applicationContext, HealthDataStore.getInstance()).also { instance = it }
        }
    }
}
