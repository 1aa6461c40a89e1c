/*
 * Decodes a fixed layout from the event characteristic's bytes at construction: a flag bit, a
 * sequence number and an event code. It needs at least four bytes, or the init block throws.
 */
package com.belnovel.mobile.ble

import com.belnovel.mobile.record.Diabetes
import java.nio.ByteBuffer

/**
 * Contains the data from the TrueMetrix event characteristic.
 *
 * @param byteArray The value of the TrueMetrix event as a byte array.
 */
internal data class TrueMetrixEvent(private val byteArray: ByteArray) {

    val hasEvent: Boolean

    val sequenceNumber: Int

    val glucoseEvent: Diabetes.Event

    init {
        // Bit 0x02 of the first byte; for example, 0x03 gives true and 0x01 gives false.
        hasEvent = byteArray[0].toInt() and 0x02 != 0
        // Bytes 1 and 2 are read as a big-endian signed short, ByteBuffer's default order. For
        // example, 0x00 0x2A gives 42 and 0xFF 0xFF gives -1.
        sequenceNumber = ByteBuffer.wrap(byteArray).getShort(1).toInt()
        // Codes 1 and 2, and any unlisted value, fall back to NONE just like 0.
        this.glucoseEvent = when (byteArray[3].toInt()) {
            0x00 -> Diabetes.Event.NONE
            0x03 -> Diabetes.Event.EXERCISE
            0x04 -> Diabetes.Event.SICK
            0x05 -> Diabetes.Event.MEDICATION
            0x06 -> Diabetes.Event.OTHER
            else -> Diabetes.Event.NONE
        }
    }

    /**
     * Compares array contents rather than identity; the other fields are derived from the bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TrueMetrixEvent

        if (!byteArray.contentEquals(other.byteArray)) return false
        if (sequenceNumber != other.sequenceNumber) return false
        if (glucoseEvent != other.glucoseEvent) return false
        return hasEvent == other.hasEvent
    }

    override fun hashCode(): Int {
        var result = byteArray.contentHashCode()
        result = 31 * result + sequenceNumber
        result = 31 * result + glucoseEvent.hashCode()
        result = 31 * result + hasEvent.hashCode()
        return result
    }
}
