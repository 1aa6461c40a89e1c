package com.belnovel.mobile.ble

import com.belnovel.mobile.record.Record

/** Told, on the main thread, how a [BluetoothPeripheralController] operation goes. */
interface BluetoothPeripheralControllerListener {
    fun onPeripheralDiscovered(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral)

    /** The operation's records; returns whether they are submitted to the session. */
    fun onSuccess(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral, records: List<@JvmSuppressWildcards Record>): Boolean

    fun onFail(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral, error: BluetoothError)
}
