/*
 * Reads blood pressure through the shared SIG reading pipeline with the Pyle parser and predicate.
 * It then fills systolic, diastolic and resting heart rate from fixed offsets of the raw
 * measurement bytes, and builds the activity id from the value stored under "2A25".
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Biometrics
import java.time.Instant

/**
 * Reading Controller that utilizes [BLEStandard.BloodPressureService.Measurement] to read BP info
 */
internal class PyleBPReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
        RxSimpleSIGReadingController<BLEStandard.BloodPressureService.Measurement, Biometrics>(
                device,
                peripheral,
                PyleBPParser,
                PyleBPPredicate,
                { measurement, info ->
                    // "2A25" holds the value used as the device address for the activity id
                    val address = info["2A25"]!!

                    measurement.toRecord(peripheral).apply {
                        systolic = BLEStandard.Util.readBigDecimalFromCharacteristic(measurement.data, 18, 1, true)
                        diastolic = BLEStandard.Util.readBigDecimalFromCharacteristic(measurement.data, 18, 3, true)
                        restingHeartrate = BLEStandard.Util.readBigDecimalFromCharacteristic(measurement.data, 18, 7, true)
                        // With a timestamp in the measurement, the id is built from the address
                        // and data alone; otherwise the current time is passed in as well.
                        if (measurement.hasTimestamp()) {
                            setDeterministicActivityId(address, measurement.data)
                        } else {
                            setDeterministicActivityId(address, measurement.data, Instant.now())
                        }
                    }
                }
        )
