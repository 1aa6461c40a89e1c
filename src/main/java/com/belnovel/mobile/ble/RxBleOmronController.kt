/*
 * Streams indicated readings from a peripheral and turns each into a Record. It does this with the
 * parser passed to the constructor, using device info read at the start. Battery and current time
 * notifications are set up next to the measurement indication. The peripheral clock is rewritten
 * while its reported time drifts.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

open class RxBleOmronController(device: RxBleDevice, peripheral: BluetoothPeripheral, private val mode: BluetoothController.ControllerMode, private val parser: (reading: ByteArray, info: Map<String, String>) -> Record) : RxBleController(device, peripheral) {

    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        return BluetoothController.readDeviceInfo(connection).flatMapObservable { info ->
            (
                Observable.combineLatest(BluetoothController.readDeviceInfo(connection).toObservable(),
                        registerBattery(connection).onErrorReturn {
                            // A failed battery setup is logged and replaced by a stream holding
                            // one empty array. combineLatest still gets a value from it, and
                            // readings keep flowing.
                            BelnovelLog.w(it.message)
                            Observable.just(byteArrayOf())
                        }, registerTime(connection),
                        connection.setupIndication(bluetoothPeripheral.characteristic))
                {
                    // Drops the second info and the battery stream. It merges the indication
                    // stream with the time update, so readings and clock correction run together.
                    info, _, time, observable -> observable.mergeWith(updateTime(connection, time))
                }
            ).completeOnChildCompletion().flatMap { it }
                    .filter { (isValidBytes(it)) }
                    .map { parser(it, info) }
                    .filter { (isValidRecord(it)) }
        }
    }

    /**
     * Records come only from the constructor's parser, and this override throws if called.
     */
    override fun parseRecord(bytes: ByteArray): Record? {
        throw UnsupportedOperationException()
    }

    override fun operation(): BluetoothController.ControllerMode {
        return mode
    }
}
