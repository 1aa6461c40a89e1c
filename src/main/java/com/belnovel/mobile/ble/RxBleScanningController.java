package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleDevice;

/** The base of the pairing controllers: a pairing that yields no record parses none. */
public abstract class RxBleScanningController extends RxBleController {

    RxBleScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.PAIR;
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }
}
