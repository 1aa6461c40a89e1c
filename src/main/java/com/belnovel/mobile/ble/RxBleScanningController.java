package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;

/**
 * The base of the pairing controllers: a pairing that yields no record parses none. Its own
 * handshake reads the device's information and completes.
 */
public abstract class RxBleScanningController extends RxBleController {

    RxBleScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.PAIR;
    }

    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {
        return readDeviceInfo(connection).ignoreElement().andThen(Observable.empty());
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }
}
