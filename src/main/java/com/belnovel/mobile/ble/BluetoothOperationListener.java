/*
 * Callback for a driver's end: onSuccess carries the records, onFail the exception holding its
 * BluetoothError.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

public interface BluetoothOperationListener {

    void onSuccess(BluetoothOperationDriver bluetoothController, List<Record> records);

    void onFail(BluetoothOperationDriver bluetoothController, BelnovelBluetoothException exception);
}
