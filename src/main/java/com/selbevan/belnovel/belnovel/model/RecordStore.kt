/*
 * Keeps records in a serializable map keyed by activity ID, plus transient derived views: records
 * grouped by reading type and date, and the latest record per type. Only records survives
 * serialization, so restore must run after deserializing to rebuild the listener holder and both
 * views before they are read.
 */
package com.selbevan.belnovel.belnovel.model

import androidx.recyclerview.widget.SortedList

import com.selbevan.belnovel_package.utils.RecordUtil
import com.belnovel.mobile.record.Record

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores records keyed by activity ID, with derived groupings by type and date.
 */
class RecordStore : Serializable {

    @Transient
    private var wListener: WeakReference<OnUpdateListener?>? = WeakReference(null)

    @Transient
    private var mostRecentRecordForType: MutableMap<ReadingType?, Record?> = ConcurrentHashMap()

    @Transient
    private var recordsGroupedByTypeAndDate: Map<ReadingType?, Map<String?, SortedList<Record?>?>?>? =
        RecordUtil.groupByTypeAndDate(ArrayList<Record?>())

    private val records: MutableMap<String?, Record?> = ConcurrentHashMap()

    @Synchronized
    fun restore() {
        if (wListener == null) wListener = WeakReference(null)
        recordsGroupedByTypeAndDate = RecordUtil.groupByTypeAndDate(records.values)
        mostRecentRecordForType = HashMap()
        // A type whose date map is empty gets no entry here, and an empty date group would make
        // the [0] lookup throw.
        for (type in recordsGroupedByTypeAndDate!!.keys) {
            val map: Map<String?, SortedList<Record?>?>? = recordsGroupedByTypeAndDate!![type]
            // Only the first date group is used; its first record is taken as the most recent
            for (s in map!!.keys) {
                mostRecentRecordForType[type] = map[s]!![0]
                break
            }
        }
    }

    /**
     * Membership is by activityID, so a different object with the same ID counts as contained;
     * ConcurrentHashMap throws NullPointerException on a null ID.
     */
    operator fun contains(record: Record): Boolean {
        return records.containsKey(record.activityID)
    }


    interface OnUpdateListener {
        fun onUpdate()
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
