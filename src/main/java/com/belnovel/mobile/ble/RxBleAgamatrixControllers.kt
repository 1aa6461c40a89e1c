/*
 * Sets up a glucose meter connection: authorization, settings, clock and reading sync over custom
 * characteristics. handleAuthorization checks a feature bit and, when it is set, clears the
 * control state and then writes a license read from an app asset. readSettings reads three
 * settings characteristics in parallel. retrieveReadings and saveAnchor share a per-device anchor
 * in shared preferences, so a later sync only asks for records after the highest anchor saved so
 * far.
 */
package com.belnovel.mobile.ble

import android.content.Context

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.ByteUtil

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function3

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

import kotlin.math.max

/**
 * Custom characteristics that the functions below read from and write to.
 */
internal val AUTH_CONTROL_CHAR_UUID = UUID.fromString("5d90e5d2-e240-4503-a824-19b1eeab6b87")
internal val AUTH_FEATURE_CHAR_UUID = UUID.fromString("ca312059-b749-466d-9fc2-3b23f03bd3c4")
internal val AUTH_DATA_UUID = UUID.fromString("521cd437-67bb-4acc-9ff8-d2d39c5ca158")
internal val CUSTOM_TIME_CHAR_UUID = UUID.fromString("5ec7ec13-0479-47fc-9d97-01e17afb4642")
internal val CUSTOM_SETTINGS_DATE_UUID = UUID.fromString("783f700c-8152-4ea2-9a80-3cbd51c50a40")
internal val CUSTOM_SETTINGS_TIME_UUID = UUID.fromString("c909a031-f513-4e21-8c2d-817c9fc2e46b")
internal val CUSTOM_SETTINGS_UNIT_UUID = UUID.fromString("9a14aa21-3907-456a-a43d-3387de01a02a")

/**
 * The stored anchor is read when the Single is subscribed, not when it is created, and nothing is
 * emitted once the subscriber has disposed.
 */
private fun getAnchor(macAddress: String): Single<Int> = Single.create { emitter ->
    if (emitter.isDisposed) return@create

    emitter.onSuccess(BLESharedPrefsManager.getAnchorForDevice(macAddress))
}

internal fun handleAuthorization(context: Context, connection: RxBleConnection, licenseFilename: String): Completable =
        connection.readCharacteristic(AUTH_FEATURE_CHAR_UUID)
            .flatMapCompletable { code ->
                val authCode = code[0].toInt() and 0x1
                // Only the lowest bit of the first byte matters; when it is clear, no license is
                // sent.
                if (authCode != 1) {
                    Completable.complete()
                } else {
                    // The reset must finish before the license write starts, because andThen
                    // subscribes to it in order.
                    resetAuthorization(connection).andThen(updateAuthorization(context, connection, licenseFilename))
                }
            }

/**
 * Only the first line of the asset is used, as a hex string.
 */
private fun readLicense(context: Context, licenseFilename: String): Single<ByteArray> = Single.create { emitter ->
    try {
        val licenseString = BufferedReader(InputStreamReader(context.assets.open(licenseFilename), StandardCharsets.UTF_8))
            .use { it.readLine() }
        emitter.onSuccess(ByteUtil.hexStringToByteArray(licenseString))
    } catch (t: Throwable) {
        // Errors while opening, reading or decoding the asset reach the subscriber through onError
        // instead of being thrown.
        emitter.onError(t)
    }
}

/**
 * All three reads must succeed; any failure fails the whole Single.
 */
internal fun readSettings(connection: RxBleConnection): Single<AgamatrixSettings> = Single.zip(
    connection.readCharacteristic(CUSTOM_SETTINGS_DATE_UUID),
    connection.readCharacteristic(CUSTOM_SETTINGS_TIME_UUID),
    connection.readCharacteristic(CUSTOM_SETTINGS_UNIT_UUID),
    Function3 { date: ByteArray, time: ByteArray, unit: ByteArray -> AgamatrixSettings(date, time, unit) })


private fun resetAuthorization(connection: RxBleConnection): Completable =
        connection.readCharacteristic(AUTH_CONTROL_CHAR_UUID)
                .flatMapCompletable { code ->
                    val authCode = code[0].toInt() and 0x1
                    // When the control byte's low bit is set, nothing is written; 0x0 is written
                    // only when the bit is clear.
                    if (authCode != 0) {
                        Completable.complete()
                    } else {
                        connection.writeCharacteristic(AUTH_CONTROL_CHAR_UUID, byteArrayOf(0x0))
                                .ignoreElement()
                    }
                }

/**
 * A negative anchor returns an empty list without querying the device.
 */
internal fun retrieveReadings(device: RxBleDevice, connection: RxBleConnection): Single<List<BLEStandard.Glucose.GlucoseReading>> =
        getAnchor(device.macAddress).flatMap { anchor ->
            if (anchor >= 0) {
                RxBleGlucoseReadingController.recordsGreaterThan(connection, anchor)
            } else {
                Single.just(listOf())
            }
        }

/**
 * The anchor never moves backwards. For example, with 12 stored and 9 passed in, 12 stays.
 */
internal fun saveAnchor(macAddress: String, newAnchor: Int) {
    val currentAnchor = BLESharedPrefsManager.getAnchorForDevice(macAddress)
    val anchor = max(currentAnchor, newAnchor)
    BLESharedPrefsManager.saveAnchorForDevice(macAddress, anchor)
}


private fun updateAuthorization(context: Context, connection: RxBleConnection, licenseFilename: String): Completable =
        readLicense(context, licenseFilename)
                .flatMap { connection.writeCharacteristic(AUTH_DATA_UUID, it) }
                .ignoreElement()

internal fun writeCustomTime(connection: RxBleConnection): Completable {
    // The fields are written in GMT, and the local offset is appended separately.
    val currentTime = ZonedDateTime.now(ZoneId.of("GMT"))

    // Nine little-endian bytes: year (2), month, day, hour, minute, second (1 each), and the
    // offset in minutes (2). For example, UTC+2 is written as 120.
    val data = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(currentTime.year.toShort())
            .put(currentTime.monthValue.toByte())
            .put(currentTime.dayOfMonth.toByte())
            .put(currentTime.hour.toByte())
            .put(currentTime.minute.toByte())
            .put(currentTime.second.toByte())
            .putShort((ZonedDateTime.now().offset.totalSeconds / 60).toShort())
            .array()

    return connection.writeCharacteristic(CUSTOM_TIME_CHAR_UUID, data).ignoreElement()
}

/**
 * A failed write is swallowed, so this Completable always completes once the write is attempted.
 */
private fun writeDisconnect(connection: RxBleConnection): Completable {
    val value = byteArrayOf(0xDC.toByte())
    return connection.writeCharacteristic(AUTH_CONTROL_CHAR_UUID, value)
            .onErrorReturnItem(value)
            .ignoreElement()
}
