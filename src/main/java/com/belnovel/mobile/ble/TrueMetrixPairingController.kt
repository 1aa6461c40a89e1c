/*
 * Pairs like its base controller but, when the connection initializes, sends the device a
 * configuration request and then writes the current date and time.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Completable

internal class TrueMetrixPairingController (
    bluetoothDevice: RxBleDevice,
    bluetoothPeripheral: BluetoothPeripheral
) : RxBluetoothSIGPairingController(bluetoothDevice, bluetoothPeripheral) {

    override fun RxBleConnection.initialize(): Completable {
        return requestAndSendTrueMetrixTime()
    }
}
