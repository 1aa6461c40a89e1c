package com.belnovel.mobile.ble;

/** Runs one Bluetooth operation (a pairing or a reading) and tells its listener how it ended. */
public interface BluetoothOperationDriver {

    void performOperation(BluetoothOperationListener listener);

    void cancelOperation();
}
