/*
 * Adapts the inherited reading controller to blood pressure. The connection stream is bounded by a
 * timeout. Each reading is parsed into a Record tagged with manufacturer, model number and a
 * deterministic activity id.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

internal class RxBleWelchAllynBPReadingController(
        device: RxBleDevice,
        peripheral: BluetoothPeripheral
) : RxBleWelchAllynReadingController(device, peripheral) {

    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        // If two seconds pass with no item, the stream switches to empty and completes instead of
        // failing.
        return super.handleConnection(connection).timeout(2, TimeUnit.SECONDS, Observable.empty())
    }

    override fun parseRecord(bytes: ByteArray, info: Map<String, String>): Record {
        return WelchAllynHelper.parseBloodPressure(bluetoothPeripheral, bytes).apply {
            originalSource = bluetoothPeripheral.manufacturer
            // model number string and serial number string characteristics
            sourcePeripheral = info["2A24"]
            // The `!!` throws when the info map has no "2A25" serial entry.
            setDeterministicActivityId(info["2A25"]!!, bytes)
        }
    }

}
