/*
 * Reads weight measurements from the scale after the same login and initialization handshake used
 * for pairing, emitting Weight records. handleConnection enables notifications, logs in,
 * initializes, then passes connectionHandler's record stream to synchronizeMeasurements.
 * connectionHandler listens on the peripheral's measurement characteristic, drops packets rejected
 * by isValidBytes and decodes the rest with parseRecord. Reading stops at the first record stamped
 * within the last ten seconds, and a disconnect ends the stream without an error.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight

import io.reactivex.Observable
import io.reactivex.Single

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Date

/**
 * Handles reading process for Zewa 21300 V2 scales.
 *
 * Device logs in following a handshake process waiting for a weight notification to be processed.
 */
class Zewa21300V2ScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
    RxBleReadingController(device, peripheral) {

    /**
     * takeUntil still emits the record that triggers it. For example, a record stamped 3 seconds
     * ago is emitted and ends reading, while one stamped a day ago is emitted and reading
     * continues.
     */
    override fun handleConnection(connection: RxBleConnection): Observable<Record> {
        return Observable.zip(
            connection.setupNotification(ACK_UUID),
            connection.setupNotification(CONTROL_NOTIFICATION_UUID, NotificationSetupMode.QUICK_SETUP)
        ) { ackObservable, resultObservable ->
            connection.handleLogin(
                ackObservable,
                resultObservable,
                0
            )
                .mergeWith(connection.handleInitialization(ackObservable, resultObservable))
                .andThen(
                    connection.synchronizeMeasurements(
                        ackObservable,
                        connectionHandler(connection),
                        1
                    )
                )
        }
            .flatMap { it }
            .takeUntil { it.timestamp.toInstant() > Instant.now().minusSeconds(10L) }
            .onErrorResumeNext { t: Throwable ->
                if (t is BleDisconnectedException)
                    // A BleDisconnectedException is turned into normal completion; every other
                    // error is passed on.
                    Observable.empty()
                else
                    Observable.error(t)
            }
    }

    /**
     * Zipping the characteristic lookup with the device-info read means parsing starts only once
     * both are known. Every record from this connection then shares the same info map.
     */
    private fun connectionHandler(connection: RxBleConnection): Observable<Record> {
        return Single.zip(
            BluetoothController.findRxCharacteristic(connection, bluetoothPeripheral.characteristic),
            BluetoothController.readDeviceInfo(connection)
        ) { characteristic, deviceInfo ->
            BluetoothController.setupCharacteristic(connection, characteristic)
                .filter { isValidBytes(it) }
                .map { parseRecord(it, deviceInfo) }
        }
            .flatMapObservable { it }
    }

    /**
     * ByteBuffer reads big-endian by default. The fields are: bytes 0–1 header and type, 2–3
     * handle, 4–5 length, 6–9 user id, 10–11 weight, 12–15 epoch seconds, 16 timezone. Fewer than
     * 17 bytes throws BufferUnderflowException.
     */
    private fun parseRecord(bytes: ByteArray, info: Map<String, String>): Record {
        val buffer = ByteBuffer.wrap(bytes)
        buffer.get() // Skip header
        buffer.get() // Skip protocol message type
        buffer.short // Skip record read handle
        buffer.short // Skip record length
        buffer.int // Skip user id
        val value = buffer.short
        val timestamp = buffer.int
        val timezone = buffer.get()
        return Weight(bluetoothPeripheral).apply {
            // The raw value is in hundredths, so 7450 becomes 74.50.
            weight = BigDecimal.valueOf(value.toLong()).movePointLeft(2)
            this@apply.timestamp = Date.from(Instant.ofEpochSecond(timestamp.toLong()))
            utcOffset = timezone.toZewaTimeZoneOffset().toString()
            originalSource = bluetoothPeripheral.manufacturer
            sourcePeripheral = bluetoothPeripheral.model
            // Throws NullPointerException if the device info has no "2A25" entry.
            setDeterministicActivityId(info["2A25"]!!, bytes, Instant.ofEpochSecond(timestamp.toLong()))
        }
    }

    /**
     * Bytes 2 and 3, the field parseRecord skips as the record read handle, must be 0x48 0x02.
     * Because && short-circuits, copyOfRange runs only when the inherited check passes.
     */
    override fun isValidBytes(bytes: ByteArray): Boolean =
        super.isValidBytes(bytes) && byteArrayOf(0x48, 0x02).contentEquals(bytes.copyOfRange(2, 4))

    override fun operation(): BluetoothController.ControllerMode = BluetoothController.ControllerMode.READ
}
