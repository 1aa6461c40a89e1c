package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import java.util.List;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The base of the glucose meters: their readings come as Glucose Measurement notifications after a
 * Record Access Control Point request, and end with the point's response (op code 0x06).
 */
public abstract class RxBleGlucoseReadingController extends RxBleReadingController {

    private static final UUID MEASUREMENT = CompatBluetoothUuid.getUUIDfrom16BitCode("2A18");
    private static final UUID RECORD_ACCESS_CONTROL_POINT = CompatBluetoothUuid.getUUIDfrom16BitCode("2A52");
    private static final byte NUMBER_OF_RECORDS_RESPONSE = 0x05;
    private static final byte RESPONSE_CODE = 0x06;

    RxBleGlucoseReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {
        return getLast20Readings(connection)
                .filter(BLEStandard.Glucose.GlucoseReading::isValid)
                .map(reading -> reading.toRecord(bluetoothPeripheral));
    }

    /** The 20 newest stored readings. */
    Observable<BLEStandard.Glucose.GlucoseReading> getLast20Readings(RxBleConnection connection) {
        return recordsGreaterThan(connection, 0).flatMapObservable(Observable::fromIterable).takeLast(20);
    }

    /**
     * Emits once both the measurement notifications and the control point's indications are set
     * up; the Single then gives the readings that arrive until the control point responds.
     */
    static Observable<Single<List<BLEStandard.Glucose.GlucoseReading>>> setupReadings(RxBleConnection connection) {
        return Observable.combineLatest(connection.setupNotification(MEASUREMENT), connection.setupIndication(RECORD_ACCESS_CONTROL_POINT),
                (measurements, responses) -> measurements
                        .map(BLEStandard.Glucose.GlucoseReading::new)
                        .takeUntil(responses.filter(response -> response[0] == RESPONSE_CODE))
                        .toList());
    }

    /** The readings whose sequence number is at least the anchor. */
    static Single<List<BLEStandard.Glucose.GlucoseReading>> recordsGreaterThan(RxBleConnection connection, int anchor) {
        // The notifications stay set up until the readings are in.
        return setupReadings(connection).flatMapSingle(readings -> Single.zip(readings,
                connection.writeCharacteristic(RECORD_ACCESS_CONTROL_POINT,
                        BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(anchor)),
                (list, written) -> list)).firstOrError();
    }

    /** How many readings the meter holds. */
    static Single<Integer> getNumberOfRecords(RxBleConnection connection) {
        return connection.setupIndication(RECORD_ACCESS_CONTROL_POINT).flatMapSingle(responses -> Single.zip(
                responses.filter(response -> response[0] == NUMBER_OF_RECORDS_RESPONSE).firstOrError(),
                connection.writeCharacteristic(RECORD_ACCESS_CONTROL_POINT, new byte[] {0x04, 0x01}),
                (response, written) -> (response[2] & 0xFF) | (response[3] & 0xFF) << 8)).firstOrError();
    }
}
