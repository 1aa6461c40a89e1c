/*
 * Runs the pairing handshake for the scale over an open connection and finishes without emitting
 * any record. handleConnection reads one byte of the advertisement scan record to pick one of two
 * paths. Both paths enable notifications on the acknowledgement and control characteristics and
 * use them for login, initialization and user binding. Only the first path also registers the
 * device. The resulting stream is drained, and an empty Observable<Record> is returned in its
 * place.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

/**
 * Handles pairing process for Zewa 21300 V2 scales.
 *
 * Logs in, initializes the scale and binds a user; no records are emitted.
 */
class Zewa21300V2ScalePairingController(
    device: RxBleDevice,
    peripheral: BluetoothPeripheral,
    private val scanRecord: CompatScanRecord
) : RxBleScanningController(device, peripheral) {

    /**
     * zip starts the inner chain only once both notification observables exist, and flatMap
     * subscribes to that chain. take(1) finishes on the single Unit, which is emitted only after
     * bindUser completes. ignoreElements plus andThen(empty) turns this into plain completion, or
     * an error if any step fails.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        // A zero byte at index 24 of the raw scan record selects the registration path; any other
        // value goes straight to login.
        return (if (scanRecord.bytes[24] == 0.toByte()) {
            // Device is not registered yet, so register it before logging in
            Observable.zip(
                connection.setupNotification(ACK_UUID),
                connection.setupNotification(CONTROL_NOTIFICATION_UUID)
            ) { ackObservable, resultObservable ->
                val ackValue = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06)
                // mergeWith runs registration, login and initialization together as one
                // completion. bindUser starts only after all three have completed.
                connection.registerDevice(ackObservable, resultObservable, ackValue)
                    .mergeWith(
                        connection.handleLogin(
                            ackObservable,
                            resultObservable,
                            0
                        )
                    )
                    .mergeWith(connection.handleInitialization(ackObservable, resultObservable))
                    .andThen(connection.bindUser(ackObservable, resultObservable, 1))
                    .andThen(Observable.just(Unit))
            }
        } else {
            // Unlike the registration path, control notifications here use QUICK_SETUP, which
            // hands back the notification observable without waiting for the descriptor write to
            // finish.
            Observable.zip(
                connection.setupNotification(ACK_UUID),
                connection.setupNotification(CONTROL_NOTIFICATION_UUID, NotificationSetupMode.QUICK_SETUP)
            ) { ackObservable, resultObservable ->
                connection.handleLogin(
                    ackObservable,
                    resultObservable,
                    0
                )
                    .mergeWith(connection.handleInitialization(ackObservable, resultObservable))
                    .andThen(connection.bindUser(ackObservable, resultObservable, 1))
                    .andThen(Observable.just(Unit))
            }
        })
            .flatMap { it }
            .take(1)
            .ignoreElements()
            .andThen(Observable.empty())
    }
}
