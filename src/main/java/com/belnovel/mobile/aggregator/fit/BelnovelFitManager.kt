/*
 * Singleton AggregatorManager for fitness DataTypes that forwards each call to a lateinit
 * FitAggregatorDelegate and turns the delegate's Task results into listener callbacks. Permission
 * requests, subscribe, unsubscribe and history fetches first check the AGGREGATOR package feature.
 * Reads and bucket reads deliver Record summaries to the listener. Failures seen in subscribe,
 * read and readBucket go through onError, which wraps them and posts them to the main thread. The
 * delegate must be assigned before any other member is used.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.Task
import com.belnovel.common.BelnovelLog
import com.belnovel.common.WeakReferenceDelegate
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record

import java.time.LocalDate

object BelnovelFitManager : AggregatorManager<DataType> {

    /**
     * Union of the instant and aggregate type sets; a type found in both appears only once.
     */
    override val supportedDataTypes: Set<DataType> = instantDataTypes + aggregateDataTypes
    /**
     * Every call throws UninitializedPropertyAccessException until BelnovelFitInitializer sets
     * this.
     */
    internal lateinit var delegate: FitAggregatorDelegate

    override fun currentSubscriptions(): List<DataType> {
        return delegate.currentSubscriptions()
    }

    override fun disconnect() {
        delegate.disconnect()
    }

    override fun hasDataAccess(dataTypes: Set<DataType>): Map<DataType, Boolean> {
        return delegate.hasPermissions(dataTypes)
    }

    override fun requestPermissions(activity: Activity, dataTypes: Set<DataType>, listener: AggregatorManager.PermissionsHandler<DataType>) {
        // The AGGREGATOR check runs before the delegate is reached, so the permission request is
        // made only after the feature check.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        delegate.requestPermissions(activity, dataTypes) { result -> listener.onResults(result) }
    }

    @Throws(PackageAccessException::class)
    override fun subscribe(dataTypes: Set<DataType>) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        // Only failures of individual subtasks inside a successful combined task are reported,
        // each one separately through onError; successful subscriptions produce no callback.
        delegate.subscribe(dataTypes).addOnSuccessListener {
            it.forEach {
                if (!it.isSuccessful) {
                    it.exception?.let { error -> onError(error) }
                }
            }
        }
    }

    /**
     * Stored through WeakReferenceDelegate, so reads may yield null; every use below goes through
     * a safe call.
     */
    override var listener: AggregatorManager.AggregatorListener? by WeakReferenceDelegate()

    @Throws(PackageAccessException::class)
    override fun unsubscribe(dataType: DataType) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        delegate.unsubscribe(dataType).addOnSuccessListener {
            BelnovelLog.i("Removed Subscription for ${dataType.name}")
        }
    }

    @Throws(PackageAccessException::class, IllegalArgumentException::class)
    override fun fetchHistory(historyType: AggregatorManager.HistoryType, from: LocalDate, to: LocalDate) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // Example: with from equal to to, both checks pass, but a from date 181 days before today
        // fails the second check. The to date is checked only against from, so it may lie in the
        // future.
        if (to.isBefore(from)) {
            throw IllegalArgumentException("From date must be before or equal to To date")
        } else if (from.isBefore(LocalDate.now().minusDays(180))) {
            throw IllegalArgumentException("Minimum date is 180 days in the past")
        }
        delegate.fetchHistory(from, to)

    }

    /**
     * Picks the wrapper in this order: an AggregatorException is kept unchanged, an ApiException
     * becomes a FitAggregatorException carrying its status, and anything else is wrapped as a
     * plain AggregatorException.
     */
    internal fun onError(e: Exception) {
        // Wrap the error as an AggregatorException and report it on the main thread
        (e as? AggregatorException
            ?: (e as? ApiException)?.let { FitAggregatorException(it.status, it) }
            ?: AggregatorException(exception = e))
            .apply {
                BelnovelLog.e(this)
                // Posting makes onException run on the main looper whatever thread the Task
                // callback used; the listener is read only when the post runs, so a listener
                // cleared in between receives nothing.
                Handler(Looper.getMainLooper()).post {
                    this@BelnovelFitManager.listener?.onException(this)
                }
            }
    }

    /**
     * Each inner task of the delegate result is handled on its own: a successful one yields a
     * Record summary for the listener, and a failed one goes to onError, so one failing type does
     * not hide the others. The delegate's Task is returned for callers to chain on.
     */
    internal fun read(dataTypes: Set<DataType>, from: Long, to: Long): Task<*> {
        return delegate.read(dataTypes, from, to).addOnSuccessListener { result ->
            result.forEach { task ->
                if (task.isSuccessful) {
                    listener?.onRecords(Record.createSummary(task.result))
                } else {
                    task.exception?.apply { onError(this) }
                }
            }
        }
    }

    /**
     * Unlike read, all buckets arrive as a single summary, and a failure of the whole task goes to
     * onError.
     */
    internal fun readBucket(dataTypes: Set<DataType>, from: LocalDate, to: LocalDate): Task<*> {
        return delegate.readBucket(dataTypes, from, to).addOnSuccessListener { buckets ->
            listener?.onRecords(Record.createSummary(buckets))
        }.addOnFailureListener {
            onError(it)
        }
    }



}
