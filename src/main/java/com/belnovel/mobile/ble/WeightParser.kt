/*
 * Turns one raw weight reading into a Record by decoding it as a standard weight measurement and
 * adding an activity id built from the serial number and raw bytes.
 */
package com.belnovel.mobile.ble

import com.belnovel.mobile.record.Record

internal class WeightParser(private val peripheral: BluetoothPeripheral) : (ByteArray, Map<String, String>) -> Record {
    override operator fun invoke(reading: ByteArray, info: Map<String, String>): Record {
        val weightMeasurement = BLEStandard.WeightService.Measurement(reading)
        // Throws through `!!` if info has no "2A25" entry.
        return weightMeasurement.toRecord(peripheral).apply {
            // serial number string characteristic
            setDeterministicActivityId(info["2A25"]!!, reading)
        }
    }
}
