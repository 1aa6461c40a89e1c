/*
 * Pairing controller that keeps the inherited SIG pairing flow; its only connection setup is
 * resetting the buffer.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Completable

internal class ADPairingController(device: RxBleDevice, peripheral: BluetoothPeripheral)
    : RxBluetoothSIGPairingController(device, peripheral) {

    override fun RxBleConnection.initialize(): Completable =
        resetBuffer(this)
}
