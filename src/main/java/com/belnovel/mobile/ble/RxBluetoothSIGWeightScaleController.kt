/*
 * Builds Weight records from Bluetooth SIG weight-scale measurements, accepting every measurement
 * and tagging each with manufacturer, model and serial information; unlike the thermometer it does
 * not cut the stream at one record.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Weight

import java.time.Instant

internal open class RxBluetoothSIGWeightScaleController(
    bluetoothDevice: RxBleDevice,
    bluetoothPeripheral: BluetoothPeripheral
) : RxSimpleSIGReadingController<BLEStandard.WeightService.Measurement, Weight>(
    bluetoothDevice,
    bluetoothPeripheral,
    { BLEStandard.WeightService.Measurement(it) },
    { true },
    { m, info ->
        m.toRecord(bluetoothPeripheral).apply {
            // Device information characteristics: manufacturer name, model number, serial number
            originalSource = info["2A29"]
            sourcePeripheral = info["2A24"]
            // Readings without their own timestamp add Instant.now() to the activity id; a missing
            // 2A25 entry makes the !! throw.
            if (m.hasTimestamp())
                setDeterministicActivityId(info["2A25"]!!, m.data)
            else
                setDeterministicActivityId(info["2A25"]!!, m.data, Instant.now())
        }
    })
