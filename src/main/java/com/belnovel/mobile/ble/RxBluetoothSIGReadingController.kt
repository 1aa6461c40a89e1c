/*
 * Base for readers of Bluetooth SIG measurement services: it reads the device information map
 * first, then initializes the link, writes the SIG time, subscribes to measurement notifications
 * and runs an optional trigger. Each raw value that passes the predicate is parsed, together with
 * that map, into a record.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Record

import io.reactivex.Completable
import io.reactivex.Observable

abstract class RxBluetoothSIGReadingController<IN, T : Record>(
    bluetoothDevice: RxBleDevice,
    bluetoothPeripheral: BluetoothPeripheral,
    private val predicate: (IN) -> Boolean,
    private val parser: (IN, Map<String, String>) -> T
) : RxBleReadingController(bluetoothDevice, bluetoothPeripheral) {

    /**
     * The time write is best-effort: its error is logged as a warning and swallowed, so a failed
     * write does not stop measurement registration.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> =
        BluetoothController.readDeviceInfo(connection)
            .flatMapObservable { info ->
                connection.initialize()
                    .andThen(
                        connection.writeSIGTime()
                            .ignoreElement()
                            .onErrorComplete { BelnovelLog.w(it.message);true }
                    )
                    .andThen(registerForMeasurements(connection))
                    .completeOnChildCompletion()
                    .flatMap { it.mergeWith(connection.triggerMeasurement()) }
                    .filter { predicate(it) }
                    .map { parser(it, info) }
            }

    /**
     * Each inner Observable is merged with triggerMeasurement, so the trigger runs while its
     * values are being observed.
     */
    abstract fun registerForMeasurements(connection: RxBleConnection): Observable<Observable<IN>>
    open fun RxBleConnection.initialize(): Completable = Completable.complete()
    open fun RxBleConnection.triggerMeasurement(): Completable = Completable.complete()

}
