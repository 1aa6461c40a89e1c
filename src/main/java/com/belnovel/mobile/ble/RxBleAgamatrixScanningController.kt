/*
 * Pairs with a meter without reading data. It authorizes with the license file and writes the
 * current time, and then completes with no records; operation reports PAIR mode.
 */
package com.belnovel.mobile.ble

import android.content.Context

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

internal class RxBleAgamatrixScanningController(
    private val context: Context,
    device: RxBleDevice,
    peripheral: BluetoothPeripheral,
    private val licenseFileName: String = "agamatrix.license"
) : RxBleScanningController(device, peripheral) {

    /**
     * The empty stream starts only after authorization and the time write finish, so an error in
     * either one fails the pairing.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        return handleAuthorization(context, connection, licenseFileName)
            .andThen(writeCustomTime(connection))
            .andThen(Observable.empty())
    }

    override fun operation(): BluetoothController.ControllerMode =
        BluetoothController.ControllerMode.PAIR
}
