/*
 * Reads weight records through the inherited reading flow and changes three things. Packets are
 * decoded with WelchAllynHelper.parseWeight, weight indications are enabled together with battery
 * registration, and reading stops once a recent record arrives.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight

import io.reactivex.Observable

import java.time.Instant

internal class ZewaScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
    RxBleWelchAllynReadingController(device, peripheral) {

    override fun parseRecord(bytes: ByteArray, info: Map<String, String>): Record {
        return WelchAllynHelper.parseWeight(bluetoothPeripheral, bytes).apply {
            originalSource = bluetoothPeripheral.manufacturer
            sourcePeripheral = bluetoothPeripheral.model
            // Throws NullPointerException when the device info has no "2A25" entry.
            setDeterministicActivityId(info["2A25"]!!, bytes)
        }
    }

    /**
     * zip waits for both the weight indication and the battery registration to emit, then forwards
     * only the weight indication stream.
     */
    override fun setupIndications(connection: RxBleConnection): Observable<Observable<ByteArray>> {
        return Observable.zip(
            connection.setupIndication(bluetoothPeripheral.characteristic),
            WelchAllynHelper.registerForBattery(connection)
        ) { weight, _ -> weight }
    }

    /**
     * Ends after the first record stamped within the last 5 seconds, and that record is still
     * emitted.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> =
        super.handleConnection(connection)
            .takeUntil { it.timestamp.toInstant() > Instant.now().minusSeconds(5L) }
}
