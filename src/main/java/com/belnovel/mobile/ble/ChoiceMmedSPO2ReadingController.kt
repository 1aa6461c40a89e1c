package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Record
import java.math.BigDecimal
import java.time.Instant

/**
 * Controller to read SPO2 and Heartrate from a Choice MMed SPO2 device
 */
internal class ChoiceMmedSPO2ReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
        RxChoiceMMedReadingController(device, peripheral) {

    /**
     * BluetoothPeripherals transmit a lot of garbage.
     * So, we validate that resting heartrate and spo2 are greater than 0
     */
    override fun isValidRecord(record: Record): Boolean {

        // This cast throws if the record is not Biometrics; parseRecord here only ever builds
        // Biometrics.
        record as Biometrics

        // BigDecimal.compareTo returns -1, 0 or 1, so == 1 means strictly above zero. A null value
        // gives null, which is not 1, so it counts as invalid.
        val isValidHeartrate = record.restingHeartrate?.compareTo(BigDecimal.ZERO) == 1
        val isValidSpo2 = record.spo2?.compareTo(BigDecimal.ZERO) == 1

        return isValidHeartrate && isValidSpo2
    }

    override fun parseRecord(bytes: ByteArray): Record {

        val biometrics = Biometrics(bluetoothPeripheral)
        biometrics.spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, 17, 3)
        biometrics.restingHeartrate = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, 17, 4)
        val address = bluetoothDevice.bluetoothDevice.address
        biometrics.setDeterministicActivityId(address, bytes, Instant.now())
        return biometrics
    }

}
