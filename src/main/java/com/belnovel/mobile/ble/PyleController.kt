/*
 * Subscribes to notifications on the peripheral's characteristic and flattens the stream. It drops
 * payloads the predicate rejects, parses the first accepted one with the parser, then completes.
 * Subclasses supply the predicate and parser as constructor functions instead of overriding.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record
import io.reactivex.Observable

/**
 * Reads the first valid notification from the peripheral's characteristic and parses it into a record
 *
 */
open class PyleController<T : Record>(
        device: RxBleDevice, peripheral: BluetoothPeripheral,
        private val predicate: (ByteArray) -> Boolean, private val parser: (ByteArray) -> T) : RxBleReadingController(device, peripheral) {

    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        // take(1) ends the stream after one record, which also disposes the notification
        // subscription.
        return BluetoothController.setupRxNotificationCompat(connection, bluetoothPeripheral.characteristic)
                .flatMap { it }
                .filter { isValidBytes(it) }
                .map { parseRecord(it) }
                .take(1)
    }

    override fun isValidBytes(bytes: ByteArray): Boolean {
        return predicate(bytes)
    }

    override fun parseRecord(bytes: ByteArray): Record {
        return parser(bytes)
    }


}
