/*
 * Runs the inherited connection handling for a Roche Accu-Chek meter but discards every record it
 * emits, so the resulting stream yields no records.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Controller for handling the Roche AccuCheck glucose meter utilizing RxAndroidBle
 */
final class RocheRxAccuCheckScanningController extends RxBluetoothSIGPairingController {

    RocheRxAccuCheckScanningController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    public Observable<Record> handleConnection(RxBleConnection connection) {
        // The three-second timer starts only after the inherited stream completes; an error from
        // that stream ends the sequence immediately instead.
        return super.handleConnection(connection).ignoreElements().andThen(Observable.timer(3, TimeUnit.SECONDS).take(1).ignoreElements()).andThen(Observable.empty());
    }
}
