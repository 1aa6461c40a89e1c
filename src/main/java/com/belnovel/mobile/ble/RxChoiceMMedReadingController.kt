/*
 * Reads one record from a ChoiceMMed device over four notification channels. Once all four are set
 * up, it writes a pairing command and requires the first value on channel 1 to equal CRYPTO_CHECK.
 * It parses channel 4's values and drops invalid bytes and records. It stops at the first valid
 * record, on a crypto mismatch or on a timeout.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.ByteUtil
import com.belnovel.mobile.record.Record

import io.reactivex.Completable
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

abstract class RxChoiceMMedReadingController(
    device: RxBleDevice,
    peripheral: BluetoothPeripheral
) :
    RxBleReadingController(device, peripheral) {

    companion object {
        private const val WRITE_UUID = "CD20"
        private const val channel1UUID = "CD01"
        private const val channel2UUID = "CD02"
        private const val channel3UUID = "CD03"
        private const val channel4UUID = "CD04"

        private val PAIRING_VALUE = byteArrayOf(
            0xAA.toByte(),
            0x55.toByte(),
            0x04.toByte(),
            0xB1.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0xB5.toByte()
        )
        internal val CRYPTO_CHECK = ByteUtil.hexStringToByteArray("55AA03B100B4")

        /**
         * Any value other than CRYPTO_CHECK throws ChoiceMMedCryptoFailedException, including one
         * of a different length, since contentEquals compares size and each byte.
         */
        private fun checkCrypto(bytes: ByteArray): ByteArray {
            if (!CRYPTO_CHECK.contentEquals(bytes)) {
                throw ChoiceMMedCryptoFailedException("Unexpected Crypto value", bytes)
            }
            return bytes
        }

        // Writes the pairing command and waits for the device's crypto response on the pairing channel
        private fun doPair(
            connection: RxBleConnection,
            pairing: Observable<ByteArray>
        ): Completable =
            pairing.mergeWith(
                connection.writeCharacteristic(
                    CompatBluetoothUuid.getUUIDfrom16BitCode(WRITE_UUID),
                    PAIRING_VALUE
                ).ignoreElement()
            ).map { checkCrypto(it) }
                .take(1).ignoreElements()
    }

    /**
     * zip fires once, after all four setupNotification calls have each delivered their
     * notification Observable; channels 2 and 3 are enabled but their values are ignored. Pairing
     * starts only then, so the crypto reply on channel 1 cannot arrive unobserved. A crypto error
     * from doPair ends the stream. timeout sees only records that passed both filters, so it
     * errors with TimeoutException if no valid record arrives within readingTimeoutInterval
     * seconds.
     */
    public override fun handleConnection(connection: RxBleConnection): Observable<Record> =
        Observable.zip(
            connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode(channel1UUID)),
            connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode(channel2UUID)),
            connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode(channel3UUID)),
            connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode(channel4UUID))
        ) { observable, _, _, observable4 -> observable4.mergeWith(doPair(connection, observable)) }
            .flatMap { it }
            .filter { isValidBytes(it) }
            .map { parseRecord(it) }
            .filter { isValidRecord(it) }
            .timeout(bluetoothPeripheral.readingTimeoutInterval.toLong(), TimeUnit.SECONDS).take(1)
}
