/*
 * Builds Biometrics records from pulse-oximeter measurement bytes, adding device-information
 * values and a deterministic activity id.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Biometrics
import java.time.Instant

internal class RxBluetoothSIGPulseOxController(bluetoothDevice: RxBleDevice, bluetoothPeripheral: BluetoothPeripheral) :
    RxSimpleSIGReadingController<BLEStandard.PulseOximeter.Measurement, Biometrics>(
        bluetoothDevice, bluetoothPeripheral,
        { bytes: ByteArray -> BLEStandard.PulseOximeter.Measurement(bytes) },
        { true },
        { measurement, deviceInformation ->
            measurement.toRecord(bluetoothPeripheral).also {
                it.originalSource = deviceInformation["2A29"]
                it.sourcePeripheral = deviceInformation["2A24"]
                // Timestamped measurements get an id from serial and data alone, so repeats match;
                // measurements without a timestamp also hash the current time. The !! throws if
                // the 2A25 entry is absent.
                if(measurement.hasTimestamp())
                    it.setDeterministicActivityId(deviceInformation["2A25"]!!,measurement.data)
                else
                    it.setDeterministicActivityId(deviceInformation["2A25"]!!,measurement.data, Instant.now())
            }
        })
