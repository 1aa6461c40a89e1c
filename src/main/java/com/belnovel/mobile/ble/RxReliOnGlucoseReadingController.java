/*
 * Fetches at most the newest 20 glucose readings by counting the stored records and requesting
 * from an offset near the end. When that request returns nothing, one fallback request is made.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collections;

final class RxReliOnGlucoseReadingController extends RxBleGlucoseReadingController {

    RxReliOnGlucoseReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Observable<BLEStandard.Glucose.GlucoseReading> getLast20Readings(RxBleConnection connection) {

        return getNumberOfRecords(connection)
                .flatMap(numRecords -> {
                    if (numRecords == 0) {
                        return Single.just(Collections.<BLEStandard.Glucose.GlucoseReading>emptyList());
                    }

                    // With 35 stored records start is 15, and with 8 it is 0. A count of zero
                    // returns an empty list above without any record request.
                    int start = numRecords >= 20 ? numRecords - 20 : 0;
                    return recordsGreaterThan(connection, start)
                            .flatMap(records -> {
                                if (records.size() > 0) {
                                    return Single.just(records);
                                } else {
                                    // An empty result at the computed offset triggers one retry
                                    // from 1, and that result is used as is, even if empty.
                                    return recordsGreaterThan(connection, 1);
                                }
                            });
                })
                .flatMapObservable(Observable::fromIterable);
    }
}
