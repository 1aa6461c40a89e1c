/*
 * Parses weight measurements and turns each into a Weight record. The parser also receives a map
 * of other characteristic values, keyed by strings such as "2A25".
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Weight

internal class ADScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
        RxSimpleSIGReadingController<BLEStandard.WeightService.Measurement, Weight>(
                bluetoothDevice = device,
                bluetoothPeripheral = peripheral,
                inParser = { BLEStandard.WeightService.Measurement(it) },
                parser = { m, info ->
                    val data = info["2A25"]!!
                    Weight(peripheral).apply {
                        // Shifts the decimal point one place left, so a raw 725 becomes 72.5.
                        weight = m.unscaledWeight.movePointLeft(1)

                        // the timestamp is only set when the measurement carries a date
                        if (m.hasDate) {
                            timestamp = m.timestamp
                        }

                        setWeightWithUnit(weight, m.unit)

                        setDeterministicActivityId(data, m.data)
                    }
                }
        )
