package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleDevice;

/** The base of the controllers that read records; those that override handleConnection need no parseRecord. */
public abstract class RxBleReadingController extends RxBleController {

    RxBleReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }
}
