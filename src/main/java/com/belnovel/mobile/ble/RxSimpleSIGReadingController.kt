/*
 * Reads measurements by setting up the peripheral's characteristic in quick setup mode and running
 * each received value through inParser. The predicate and parser are handed to the base class
 * unchanged.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Record
import io.reactivex.Observable

/**
 * Simple implementation that turns on notifications on the peripheral's characteristic
 * and parses each received value into a measurement. Values that fail to parse are skipped.
 */
internal open class RxSimpleSIGReadingController<IN : BLEStandard.Measurement, T : Record> (
    bluetoothDevice: RxBleDevice,
    bluetoothPeripheral: BluetoothPeripheral,
    private val inParser : (ByteArray) -> IN,
    predicate : (IN) -> Boolean = { true },
    parser : (IN, Map<String,String>) -> T
) : RxBluetoothSIGReadingController<IN,T>(bluetoothDevice, bluetoothPeripheral, predicate, parser) {


    // Each inner stream from the setup is turned into a stream of parsed measurements, keeping the
    // nested shape the base class expects.
    override fun registerForMeasurements(connection: RxBleConnection): Observable<Observable<IN>> {
        val characteristic = bluetoothPeripheral.characteristic

        return connection
            .setupCharacteristic(characteristic, NotificationSetupMode.QUICK_SETUP)
            .map { it.flatMap { data ->
                val value = try {
                    inParser(data)
                } catch (e: Exception) {
                    BelnovelLog.w("Failed to parse record")
                    null
                }

                // A parse exception becomes an empty stream, so one bad value is skipped and later
                // values still arrive.
                if (value == null) Observable.empty()
                else Observable.just(value)
            } }
    }
}
