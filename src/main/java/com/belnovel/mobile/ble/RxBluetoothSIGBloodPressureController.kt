/*
 * Builds Biometrics records from blood-pressure measurement bytes, tagging each with
 * device-information values and a deterministic activity id.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Biometrics
import java.time.Instant

internal class RxBluetoothSIGBloodPressureController(bluetoothDevice: RxBleDevice, bluetoothPeripheral: BluetoothPeripheral) :
    RxSimpleSIGReadingController<BLEStandard.BloodPressureService.Measurement, Biometrics>(
        bluetoothDevice, bluetoothPeripheral,
        { bytes: ByteArray -> BLEStandard.BloodPressureService.Measurement(bytes) },
        { true },
        { measurement, deviceInformation ->
            val biometrics = measurement.toRecord(bluetoothPeripheral).also {
                it.originalSource = deviceInformation["2A29"]
                it.sourcePeripheral = deviceInformation["2A24"]
                // A measurement with its own timestamp hashes only serial and data, so receiving
                // it again gives the same id; without one, Instant.now() is mixed in. A missing
                // 2A25 entry throws at the !! operator.
                if(measurement.hasTimestamp())
                    it.setDeterministicActivityId(deviceInformation["2A25"]!!,measurement.data)
                else
                    it.setDeterministicActivityId(deviceInformation["2A25"]!!,measurement.data, Instant.now())
            }
            biometrics
        }) {
}
