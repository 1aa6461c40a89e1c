/*
 * Turns glucose readings from a device into Diabetes records and remembers, per MAC address, the
 * highest sequence number received. triggerMeasurement asks the device for records from that
 * anchor onward, registerForMeasurements raises the anchor as each batch arrives and flattens it,
 * and the constructor lambda stamps each record with device-information values.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record
import io.reactivex.Completable
import io.reactivex.Observable
import kotlin.math.max

open class RxBluetoothSIGBloodGlucoseController(bluetoothDevice: RxBleDevice, bluetoothPeripheral: BluetoothPeripheral) :
    RxBluetoothSIGReadingController<BLEStandard.Glucose.GlucoseReading, Diabetes>(
        bluetoothDevice, bluetoothPeripheral, { true }
        ,
        { glucoseReading, deviceInformation ->
            val diabetes = glucoseReading.toRecord(bluetoothPeripheral).also { diabetes ->
                diabetes.originalSource = deviceInformation["2A29"]
                diabetes.sourcePeripheral = deviceInformation["2A24"]
                // The activity id is the serial-number entry and the sequence number joined by a
                // hyphen, so "A1B2" and 17 give "A1B2-17".
                diabetes.hashedActivityId = String.format(
                    "%s-%s",
                    deviceInformation["2A25"],
                    glucoseReading.sequenceNumber
                )
                // Also stores, as the single entry of an array in extras, the
                // Record.getHashedString hash of "mac-sequence".
                diabetes.extras["deprecated_activity_ids"] = arrayOf(Record.getHashedString(
                        String.format("%s-%s", bluetoothDevice.macAddress,glucoseReading.sequenceNumber)
                ))
                diabetes.extras["advertised_name"] = bluetoothDevice.name ?: ""
                diabetes.extras["firmware_version"] = deviceInformation["2A26"]
            }
            diabetes
        }
    ) {

    override fun registerForMeasurements(connection: RxBleConnection): Observable<Observable<BLEStandard.Glucose.GlucoseReading>> {
        return RxBleGlucoseReadingController.setupReadings(connection)
        .map { observation ->
            //Keep the highest sequence number seen as the anchor for the next sync.
            observation.doOnSuccess { readings ->
                val anchorForDevice = BLESharedPrefsManager.getAnchorForDevice(bluetoothDevice.macAddress)
                val macAddress = bluetoothDevice.macAddress
                val maxSequence = readings.map { it.sequenceNumber }.maxOrNull()
                // The anchor never decreases: with 40 stored and batch sequences 41, 42 and 45 it
                // becomes 45, while an empty batch gives max(40, 0) and leaves 40.
                BLESharedPrefsManager.saveAnchorForDevice(macAddress, max(anchorForDevice, maxSequence ?: 0));
            }.flatMapObservable {
                Observable.fromIterable(it)
            }
        }
    }


    // The command is greater-than-or-equal, so the record at the anchor is requested again on the
    // next sync; the anchor is read when this Completable is built.
    override fun RxBleConnection.triggerMeasurement(): Completable =
        writeCharacteristic(CompatBluetoothUuid.getUUIDfrom16BitCode("2A52"),
            BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(BLESharedPrefsManager.getAnchorForDevice(bluetoothDevice.macAddress))).ignoreElement()
}
