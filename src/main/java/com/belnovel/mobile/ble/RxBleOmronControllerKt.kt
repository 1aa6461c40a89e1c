/*
 * Helpers for battery and current time notifications and for fixing the peripheral clock.
 * updateTime parses each time notification and writes the phone's time through writeTime for each
 * value more than ten minutes from now. It stops after the first value that falls inside that
 * window.
 */
@file:JvmName("RxBleOmronControllerKt")

package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.exceptions.BleGattException
import com.belnovel.common.BelnovelLog

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Calendar

internal fun registerBattery(connection: RxBleConnection): Observable<Observable<ByteArray>> {
    // battery level characteristic
    return connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode("2A19"))
}

internal fun registerTime(connection: RxBleConnection): Observable<Observable<ByteArray>> {
    // current time characteristic
    return connection.setupNotification(CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B"), NotificationSetupMode.QUICK_SETUP)
}

internal fun updateTime(connection: RxBleConnection, time: Observable<ByteArray>): Completable {
    return time.map {
        // A time that cannot be parsed becomes EPOCH, which is out of range and so triggers a
        // write.
        BLEStandard.DateTime.parseOrNull(0, it)?.toInstant() ?: Instant.EPOCH
    }.takeUntil {
        // takeUntil passes the first in-range value on and then completes, and that value needs no
        // write.
        it.isAfter(Instant.now().minus(10, ChronoUnit.MINUTES))
                && it.isBefore(Instant.now().plus(10, ChronoUnit.MINUTES))
    }.flatMapCompletable { if (it.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES)) || it.isAfter(Instant.now().plus(10, ChronoUnit.MINUTES))) {
            writeTime(connection) }
        else { Completable.complete() } }
}

private fun writeTime(connection: RxBleConnection): Completable {
    // copyOf(10) sizes the buffer to ten bytes so that indexes 7 to 9 can be filled below.
    val time = BLEStandard.CurrentTimeService.getCurrentTime().copyOf(10)
    Calendar.getInstance().apply {
        // Calendar counts Sunday as 1 through Saturday as 7. Subtracting one and mapping 0 to 7
        // gives Monday 1 through Sunday 7, so Sunday goes 1, 0, then 7.
        var dayOfWeek = get(Calendar.DAY_OF_WEEK) - 1

        if (dayOfWeek == 0) {
            dayOfWeek = 7
        }

        time[7] = dayOfWeek.toByte()
        // Turns milliseconds into 1/256-second units, so 500 ms gives 128.
        time[8] = (get(Calendar.MILLISECOND) * 256 / 1000).toByte()
        time[9] = 1 // adjust reason
    }
    return connection.writeCharacteristic(
        CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").uuid,
        time
    ).onErrorResumeNext {
        // GATT status 128 is not treated as an error: it is logged, and the written bytes are
        // emitted so the Completable still completes.
        if (it is BleGattException && it.status == 128) {
            BelnovelLog.w("Could not update time on the peripheral")
            Single.just(time)
        } else {
            Single.error(it)
        }
    }.ignoreElement()

}
