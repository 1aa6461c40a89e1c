package com.belnovel.mobile.aggregator

import android.app.Activity
import com.belnovel.mobile.record.Record
import java.time.LocalDate

/** A health data source whose data types the app subscribes to; their records go to the Session. */
interface AggregatorManager<T> {

    interface AggregatorListener {
        fun onRecords(records: List<Record>)

        fun onException(exception: AggregatorException)
    }

    fun interface PermissionsHandler<T> {
        fun onResults(results: Map<T, Boolean>)
    }

    /** The history that fetchHistory reads: the daily activity summaries. */
    enum class HistoryType {
        ROUTINE
    }

    val supportedDataTypes: Set<T>

    var listener: AggregatorListener?

    fun currentSubscriptions(): List<T>

    fun disconnect()

    fun hasDataAccess(dataTypes: Set<T>): Map<T, Boolean>

    fun requestPermissions(activity: Activity, dataTypes: Set<T>, listener: PermissionsHandler<T>)

    fun subscribe(dataTypes: Set<T>)

    fun unsubscribe(dataType: T)

    fun fetchHistory(historyType: HistoryType, from: LocalDate, to: LocalDate)
}
