/*
 * Shared helpers for Bluetooth SIG devices: deriving a repeatable activity id from raw bytes,
 * subscribing to a characteristic by notification or indication, and setting the device clock
 * through whichever standard time characteristic the discovered services allow.
 */
package com.belnovel.mobile.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Base64
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.belnovel.common.ByteUtil
import com.belnovel.mobile.record.Record
import io.reactivex.Observable
import io.reactivex.Single
import java.security.MessageDigest
import java.time.Instant
import java.util.Date
import java.util.UUID

/**
 * Builds "serial:base64" text, where the Base64 covers the bytes followed by the encoded timestamp
 * when one is given, then stores the SHA-256 digest of its UTF-8 form, as hex, in activityID;
 * equal inputs always give the same id.
 */
fun Record.setDeterministicActivityId(serialNumber: String, bytes: ByteArray, timestamp: Instant? = null) {
    //If given a time, append it to the bytes
    val timeString = timestamp?.let {
        (Base64.encodeToString(bytes + BLEStandard.DateTime.get(Date.from(it)), Base64.NO_WRAP)
            ?: Base64.encodeToString(bytes, Base64.NO_WRAP)).let {
            "$serialNumber:$it"
        }
    } ?: "$serialNumber:${Base64.encodeToString(bytes, Base64.NO_WRAP)}"

    activityID = ByteUtil.bytesToHexString(MessageDigest
        .getInstance("sha256").digest(timeString.toByteArray(Charsets.UTF_8)))
}

/**
 * Sets up notifications or indications on the characteristic, depending on which of them it supports.
 */
internal fun RxBleConnection.setupCharacteristic(uuid: UUID,
                                                 notificationSetupMode: NotificationSetupMode = NotificationSetupMode.DEFAULT): Observable<Observable<ByteArray>> =
    getCharacteristic(uuid).flatMapObservable { characteristic ->
        when {
            // Notification is checked first, so a characteristic that supports both uses
            // notification.
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> {
                setupNotification(characteristic, notificationSetupMode)
            }
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> {
                setupIndication(characteristic, notificationSetupMode)
            }
            else -> {
                // With neither property set, the stream fails instead of emitting a setup
                // observable.
                Observable.error(Throwable("Characteristic does not have valid properties"))
            }
        }
    }

//Writes the time through whichever time characteristic the device supports.
internal fun RxBleConnection.writeSIGTime(): Single<ByteArray> =
    this.discoverServices().flatMap { services ->
        when {
            // Current Time is preferred over Date Time; with neither, no write happens and the
            // Single simply emits BLEStandard.CurrentTimeService.getCurrentTime().
            BluetoothController.canWriteSIGCurrentTime(services) -> {
                BluetoothController.writeSIGCurrentTime(this)
            }
            BluetoothController.canWriteSIGDateTime(services) -> {
                BluetoothController.writeSIGDateTime(this, Date())
            }
            else -> {
                Single.just(BLEStandard.CurrentTimeService.getCurrentTime())
            }
        }
    }
