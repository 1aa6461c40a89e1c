/*
 * Holds the byte layouts and timing rules for talking to one vendor's blood pressure monitor and
 * scale over BLE via RxAndroidBle. Pairing runs through one read and one write characteristic: the
 * device sends a random number, and the code answers with a verify command built from the stored
 * password. Readings carry their values at fixed offsets and a seconds count from a 2010 baseline.
 * The same baseline is used when writing the current time back to the device. Every method is
 * stateless, and callers supply the connection, the peripheral and the raw bytes.
 */
package com.belnovel.mobile.ble

import android.bluetooth.BluetoothGattCharacteristic.FORMAT_FLOAT
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.ble.BLEStandard.Util
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Weight

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

internal object WelchAllynHelper {
    private const val TIME_UNIT_MS_PER_SEC: Long = 1000
    private const val WELCH_ALLYN_COMMAND_SET_DATE_TIME: Byte = 0x02
    const val WELCH_ALLYN_COMMAND_PASSWORD: Byte = 0xa0.toByte()
    private const val WELCH_ALLYN_COMMAND_RANDOM_NUMBER = 0xa1.toByte()
    private const val WELCH_ALLYN_COMMAND_VERIFY: Byte = 0x20.toByte()
    const val WELCH_ALLYN_COMMAND_DISCONNECT: Byte = 0x22.toByte()
    private const val WELCH_ALLYN_READING_SYSTOLIC_OFFSET = 1
    private const val WELCH_ALLYN_READING_DIASTOLIC_OFFSET = 3
    private const val WELCH_ALLYN_READING_HEART_RATE_OFFSET = 11
    private const val WELCH_ALLYN_READING_WEIGHT_OFFSET = 1
    private const val WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET = 7
    private const val WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET = 5
    private const val WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR = 2010
    private const val WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH = 0
    private const val WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY = 1
    const val WELCH_ALLYN_PAIRING_COMMAND_BYTE_OFFSET = 0
    const val WELCH_ALLYN_PAIRING_COMMAND_BYTE_LEN = 1
    const val WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET = 1
    const val WELCH_ALLYN_PAIRING_DATA_BYTE_LEN = 4
    const val WELCH_ALLYN_PAIRING_RESPONSE_BYTE_LEN = 5

    internal val WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ: UUID = UUID.fromString("00008A82-0000-1000-8000-00805F9B34FB")

    internal val WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE: UUID = UUID.fromString("00008A81-0000-1000-8000-00805F9B34FB")

    internal val WELCH_ALLYN_BATTERY_CHARACTERISTIC: UUID = UUID.fromString("00008A22-0000-1000-8000-00805F9B34FB")

    /**
     * Throws IllegalStateException when the offset is zero, so an unset timestamp is never turned
     * into the baseline date. The baseline is local midnight in the default time zone, and
     * Calendar months start at zero, so month 0 is January. For example, an offset of 3600 gives
     * 01:00 local time on 1 January 2010.
     */
    private fun getDateFrom2010Offset(timestampOfMeasurement: BigDecimal): Date {
        check(BigDecimal.ZERO != timestampOfMeasurement) { "tried to convert uninitialized measurement date" }

        val baseTimestamp = GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).time

        return Date(baseTimestamp.time + timestampOfMeasurement.toLong() * TIME_UNIT_MS_PER_SEC)
    }

    /**
     * Both arrays must hold at least four bytes, or indexing throws. The result is always five
     * bytes long.
     */
    internal fun createVerificationCode(password: ByteArray, rNumber: ByteArray): ByteArray {
        // verify command followed by each password byte XORed with the device's random number
        val answer = byteArrayOf(
                WELCH_ALLYN_COMMAND_VERIFY,
                (password[0].toInt() xor rNumber[0].toInt()).toByte(),
                (password[1].toInt() xor rNumber[1].toInt()).toByte(),
                (password[2].toInt() xor rNumber[2].toInt()).toByte(),
                (password[3].toInt() xor rNumber[3].toInt()).toByte()
        )
        return answer
    }

    /**
     * Returns null when there is no session data or no "password" entry. A stored value of another
     * type makes the cast throw ClassCastException.
     */
    internal fun getPasswordFromSessionData(welchAllynPeripheral: BluetoothPeripheral, theDevice: String): ByteArray? {
        val sessionData = welchAllynPeripheral.getSessionData(theDevice)
        return sessionData?.get("password") as ByteArray?
    }

    /**
     * Skips every frame whose first byte is not the random-number command and strips that command
     * byte from the first match. If the source completes without a match, the Single fails with
     * NoSuchElementException. An empty frame throws on index 0.
     */
    internal fun getRandomNumber(observable: Observable<ByteArray>): Single<ByteArray> {
        return (observable
                .filter { bytes -> bytes[0] == WELCH_ALLYN_COMMAND_RANDOM_NUMBER }
                .map { bytes -> bytes.copyOfRange(1, bytes.size) }
                .doOnNext { bytes ->
                    BelnovelLog.i("Got random number")
                    BelnovelLog.d(bytes)
                }
                .firstOrError())
    }

    /**
     * The two blood pressure values, the heart rate and the timestamp are read from fixed offsets.
     * A zero timestamp makes getDateFrom2010Offset throw, so the record is not returned.
     */
    internal fun parseBloodPressure(bluetoothPeripheral: BluetoothPeripheral, bytes: ByteArray): Biometrics {

        val biometrics = Biometrics(bluetoothPeripheral)

        biometrics.systolic = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_UINT16, WELCH_ALLYN_READING_SYSTOLIC_OFFSET)
        biometrics.diastolic = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_UINT16, WELCH_ALLYN_READING_DIASTOLIC_OFFSET)
        biometrics.restingHeartrate = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_UINT16, WELCH_ALLYN_READING_HEART_RATE_OFFSET)

        val timestampOfMeasurement = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_UINT32,
                WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET)
        biometrics.timestamp = getDateFrom2010Offset(timestampOfMeasurement)

        return biometrics
    }

    /**
     * The weight is a FLOAT at offset 1 and the time offset is a UINT32 at offset 5. Both reads
     * pass false, unlike the blood pressure reads.
     */
    internal fun parseWeight(bluetoothPeripheral: BluetoothPeripheral, bytes: ByteArray): Weight {

        val weightValue = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_FLOAT, WELCH_ALLYN_READING_WEIGHT_OFFSET, false)

        val timeOffset = Util.readBigDecimalFromCharacteristic(bytes, FORMAT_UINT32,
                WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET, false)
        val weight = Weight(bluetoothPeripheral)
        weight.weight = weightValue
        weight.timestamp = getDateFrom2010Offset(timeOffset)

        return weight
    }

    internal fun registerForBattery(connection: RxBleConnection): Observable<Observable<ByteArray>> {
        return connection.setupIndication(WELCH_ALLYN_BATTERY_CHARACTERISTIC)
    }

    /**
     * QUICK_SETUP lets the library hand out the notification observable without waiting for the
     * descriptor write to finish, so pairing frames can be subscribed to early.
     */
    internal fun registerForPairing(connection: RxBleConnection): Observable<Observable<ByteArray>> {
        return connection.setupIndication(
                WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ,
                NotificationSetupMode.QUICK_SETUP
        )
    }

    internal fun writeTime(connection: RxBleConnection): Completable {
        return connection.writeCharacteristic(
                WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE,
                getTimeOffset()).ignoreElement()
    }

    /**
     * Counts the seconds elapsed since the same local 2010 baseline used for readings and
     * truncates them to a 32-bit Int.
     */
    private fun getTimeOffset(): ByteArray {
        val baseTimestamp = GregorianCalendar(
                WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).time

        val currentTimestamp = Date().time

        val secondsSinceEpoch = (currentTimestamp - baseTimestamp.time) / TIME_UNIT_MS_PER_SEC

        // ByteBuffer is big-endian by default, so reversing the bytes sends them little-endian.
        // For example, 0x01020304 is sent as 02 04 03 02 01, with the set-date-time command first.
        val longBytes = ByteBuffer.allocate(4).putInt(secondsSinceEpoch.toInt()).array()

        // reverse byte-array for endian issues
        return byteArrayOf(WELCH_ALLYN_COMMAND_SET_DATE_TIME,
                longBytes[3], longBytes[2], longBytes[1], longBytes[0])
    }

}
