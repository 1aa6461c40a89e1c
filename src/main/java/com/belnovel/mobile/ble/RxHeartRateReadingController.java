/*
 * Samples heart-rate notifications for a bounded window and condenses them into one Biometrics
 * record with resting, minimum, maximum and median rates. Invalid packets and non-positive values
 * are dropped. A disconnect ends the window, and an empty sample set becomes a
 * CommunicationFailure error.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

class RxHeartRateReadingController extends RxBleReadingController {

    public RxHeartRateReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);
    }

    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {

        // The peripheral's timeout is cut to whole seconds and capped at 60, so 90.5 becomes 60
        // and 45.9 becomes 45.
        int interval = Math.min(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), 60);

        return BluetoothController.setupCharacteristic(connection, bluetoothPeripheral.getCharacteristic())
                .filter(this::isValidBytes)
                .take(interval, TimeUnit.SECONDS)
                .onErrorResumeNext(throwable -> {
                    // A disconnect completes the sample early instead of failing it, so whatever
                    // readings arrived are kept.
                    if (throwable instanceof BleDisconnectedException) {
                        return Observable.empty();
                    }
                    else {
                        return Observable.error(throwable);
                    }
                }).map(BLEStandard.HeartRateService.Measurement::parse)
                .filter(val -> val.compareTo(BigDecimal.ZERO) > 0)
                .switchIfEmpty(Observable.error(new BelnovelBluetoothException(BluetoothError.CommunicationFailure)))
                .toSortedList()
                .filter(list -> !list.isEmpty())
                .map(readings -> {
                    // Readings are sorted ascending, so index size/2 is the middle value, or the
                    // upper of the two middles for an even count: 60, 62, 70, 75 gives 70.
                    BigDecimal median = readings.get(readings.size() / 2);
                    BigDecimal max = readings.get(readings.size() - 1);
                    BigDecimal min = readings.get(0);

                    Biometrics biometrics = new Biometrics(bluetoothPeripheral);
                    biometrics.setRestingHeartrate(min); // Pick the lowest reading as our resting heart rate.
                    biometrics.setMaxHeartRate(max);
                    biometrics.setMinHeartRate(min);
                    biometrics.setMedianHeartRate(median);

                    return biometrics;
                }).flatMapObservable(Observable::just);
    }

    @Override
    Record parseRecord(byte[] data) {
        return null;
    }
}
