package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The base class that any RxJava utilizing driver builds off of
 */
public abstract class RxBleController extends BluetoothController {

    /**
     * Pause, in milliseconds, between GATT connect retries.
     */
    long retryDelayMs = 250L;

    RxBleController(RxBleDevice bt, BluetoothPeripheral p) {
        super(bt, p);
    }

    /**
     * Handles connecting to the characteristic and pulling the data that is then parsed into a {@link Record}
     *
     * @param connection The active {@link RxBleConnection} instance
     * @return A {@link Record} stream after data collection and parsing
     */
    Observable<Record> handleConnection(RxBleConnection connection) {
        // Empty or null payloads are dropped before parsing, so parseRecord only ever receives at
        // least one byte.
        return findRxCharacteristic(connection, bluetoothPeripheral.getCharacteristic())
                .flatMapObservable(rxBluetoothGattCharacteristic -> setupCharacteristic(connection, rxBluetoothGattCharacteristic))
                .filter(this::isValidBytes)
                .map(this::parseRecord);
    }

    /**
     * Checks whether the byte array is valid. By default it must be non-null and non-empty.
     *
     * @param bytes The byte array utilized by {@link Observable#filter} to filter out any empty byte arrays
     * @return Whether the byte array is valid or not
     */
    Boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    /**
     * Checks whether the record was successfully parsed from its byte representation
     *
     * @param record The record parsed from the byte array
     * @return Whether the record is valid or not
     */
    Boolean isValidRecord(Record record) {
        // A null result from parseRecord is filtered out of the record stream.
        return record != null;
    }

    @Override
    public void performOperation(BluetoothOperationListener btol) throws PackageAccessException {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // The listener is stored before the stream starts, so the result handlers can reach it.
        bluetoothOperationListener = btol;

        setState(ControllerState.CONNECTING);

        // The whole connect and read chain is resubscribed up to numberOfGattConnectRetriesAllowed
        // times, with retryDelayMs between attempts. It runs on a new thread.
        Observable<Record> prepareRx = prepareRxDevice(bluetoothDevice)
                .retryWhen(new RetryWithDelay(numberOfGattConnectRetriesAllowed, retryDelayMs))
                .subscribeOn(Schedulers.newThread());

        // toList delivers records only after the stream completes. An error or timeout goes to
        // handleThrowable, and the records read so far are not delivered.
        Disposable disposable = prepareRx
                .toList()
                .subscribe(list -> handleSuccess(getBluetoothPeripheral(), Collections.unmodifiableList(list)), this::handleThrowable);

        // Kept so the subscription can be disposed along with the controller's other
        // subscriptions.
        clientSubscriptions.add(disposable);
    }

    /**
     * Prepare {@link RxBleDevice} for connection; connect, discoverServices, and then handle setting up the characteristic
     * stream that will then be parsed into records
     *
     * @param bluetoothDevice The bluetoothDevice object obtained from Android BT subsystem
     * @return A stream of records to subscribe to
     */
    Observable<Record> prepareRxDevice(RxBleDevice bluetoothDevice) {

        // Service discovery waits delayBeforeCallingDiscoverSevicesInMs before subscribing, and
        // its result is delayed by delayAfterDiscoverServicesMs. retry(1) resubscribes discovery
        // and handling once on failure. A disconnect during handling ends that inner stream
        // normally instead of as an error.
        Observable<Observable<Record>> rxDeviceObservable = connectRxGatt(bluetoothDevice, false)
                .map(rxBleConnection -> rxBleConnection.discoverServices()
                        .delaySubscription(delayBeforeCallingDiscoverSevicesInMs, TimeUnit.MILLISECONDS)
                        .delay(delayAfterDiscoverServicesMs, TimeUnit.MILLISECONDS)
                        .flatMapObservable(rxBleDeviceServices -> handleConnection(rxBleConnection).onErrorResumeNext(throwable -> {

                            if (throwable instanceof BleDisconnectedException) {
                                return Observable.empty();
                            } else {
                                return Observable.error(throwable);
                            }
                        })).retry(1)
                );

        // Each connection yields an inner record stream, and flatMap merges them. The timeout
        // fails the stream if no record arrives within the reading timeout, in seconds, including
        // before the first record.
        return ObservablesKt.completeOnChildCompletion(rxDeviceObservable)
                .flatMap(it -> it) // flatten the inner record streams
                .filter(this::isValidRecord)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * Parses the given byte array with the necessary parameters from the BluetoothPeripheral to generate a {@link Record}
     *
     * @param bytes The byte representation of the record obtained during the handling of a connection
     * @return The parsed {@link Record}
     */
    abstract Record parseRecord(byte[] bytes);
}
