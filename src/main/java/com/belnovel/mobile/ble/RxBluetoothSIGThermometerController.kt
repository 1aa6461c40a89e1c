/*
 * Reads a single temperature from a Bluetooth SIG health thermometer and turns it into a
 * Biometrics record tagged with the device's manufacturer, model and serial values.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

import java.time.Instant

internal class RxBluetoothSIGThermometerController(
    bluetoothDevice: RxBleDevice,
    bluetoothPeripheral: BluetoothPeripheral
) : RxSimpleSIGReadingController<BLEStandard.HealthThermometer.Measurement, Biometrics>(bluetoothDevice, bluetoothPeripheral, {
    BLEStandard.HealthThermometer.Measurement(it)
}, { true },
    { m, info ->
        m.toRecord(bluetoothPeripheral).apply {
            // Device information characteristics: manufacturer name, model number, serial number
            originalSource = info["2A29"]
            sourcePeripheral = info["2A24"]
            // Without a device timestamp, the activity id also takes the current instant; the !!
            // throws NullPointerException if the information map lacks 2A25.
            if (m.hasTimestamp())
                setDeterministicActivityId(info["2A25"]!!, m.data)
            else
                setDeterministicActivityId(info["2A25"]!!, m.data, Instant.now())
        }
    }) {

    // take(1) completes after the first record and disposes the upstream connection chain.
    override fun handleConnection(connection: RxBleConnection): Observable<Record> =
        super.handleConnection(connection).take(1)
}
