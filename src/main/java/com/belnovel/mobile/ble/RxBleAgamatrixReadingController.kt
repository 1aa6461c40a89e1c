/*
 * Reads stored glucose readings from a meter over one BLE connection. It first authorizes with the
 * license file, then writes the current time, reads settings and reads device info, with each step
 * waiting for the one before it. It then retrieves the readings, saves an anchor for the next sync
 * and emits each valid reading as a Record.
 */
package com.belnovel.mobile.ble

import android.content.Context

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

internal class RxBleAgamatrixReadingController(
        val context: Context,
        device: RxBleDevice,
        peripheral: BluetoothPeripheral,
        val licenseFilename: String = "agamatrix.license") : RxBleGlucoseReadingController(device, peripheral) {

    init {
        // Sets the inherited retry limit to one GATT connect retry.
        numberOfGattConnectRetriesAllowed = 1
    }
    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        return handleAuthorization(context, connection, licenseFilename)
                .andThen(writeCustomTime(connection))
                .andThen(readSettings(connection).ignoreElement())
                .andThen(BluetoothController.readDeviceInfo(connection))
                .flatMapObservable { deviceInfo ->
                    retrieveReadings(bluetoothDevice, connection).doOnSuccess {
                        readings -> if (readings.isNotEmpty()) {
                            // Stores the first reading's sequence number plus one for this MAC
                            // address, so a first reading of 41 saves 42; an empty list leaves the
                            // anchor unchanged.
                            saveAnchor(bluetoothDevice.macAddress, readings[0].sequenceNumber+1)
                    }
                }.flatMapObservable {
                    readings ->
                    Observable.fromIterable(readings)
                            .filter { it.isValid() }
                            .map {
                                // The id joins the serial number and the sequence number with a
                                // hyphen, so serial ABC and sequence 7 give "ABC-7". A missing
                                // serial is printed as "null-7".
                                it.toRecord(bluetoothPeripheral).apply {
                                    // serial number string characteristic
                                    hashedActivityId = String.format("%s-%s",
                                            deviceInfo["2A25"], it.sequenceNumber)
                                }
                            }
                }
        }
    }
}
