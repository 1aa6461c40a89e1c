package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record
import io.reactivex.Completable
import io.reactivex.Observable

/**
* Connects to the device, reads its device information, initializes it, subscribes to its
* characteristic and then syncs its time.
*/
open class RxBluetoothSIGPairingController(device: RxBleDevice,
                                           peripheral: BluetoothPeripheral):
    RxBleScanningController(device, peripheral) {

    /**
     * Device info is read first. Initialization, characteristic setup and time write then run
     * merged and concurrently. take(1) ends once setup emits. No records are emitted.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        //This catches the device information.
        return BluetoothController.readDeviceInfo(connection).ignoreElement().andThen(
            connection.initialize().mergeWith(//There's a default implementation of initialize. It returns a Completable by default
                connection.setupCharacteristic(super.bluetoothPeripheral.characteristic).take(1).ignoreElements()).mergeWith(
                connection.writeSIGTime().ignoreElement()
            )
        ).andThen(Observable.empty())
    }
    /**
     * Subclasses override to run device-specific setup alongside characteristic setup and time
     * write.
     */
    open fun RxBleConnection.initialize(): Completable = Completable.complete()
}
