/*
 * Builds a Weight record from a ChoiceMMed scale payload, with an activity id derived from the
 * device address, the raw bytes and the current time.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight
import java.time.Instant

internal class ChoiceMMedScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
        RxChoiceMMedReadingController(device, peripheral) {

    override fun parseRecord(bytes: ByteArray): Record {
        val weight = Weight(bluetoothPeripheral)
        // movePointLeft(1) divides by ten, so a decoded 725 becomes 72.5.
        weight.weight = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, 18, 5).movePointLeft(1)
        val address = bluetoothDevice.bluetoothDevice.address
        weight.setDeterministicActivityId(address, bytes, Instant.now())
        return weight
    }

}
