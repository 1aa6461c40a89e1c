/*
 * Base of the device controllers, where every operation has three possible ends: handleSuccess,
 * handleThrowable and cancelOperation. Each end goes through finish, which records the end state,
 * disposes what clientSubscriptions holds and takes the listener away, so only the first end is
 * reported. toBluetoothException turns failures into BelnovelBluetoothException. The static
 * helpers wrap RxAndroidBle calls that connect, stream characteristic values, read Device
 * Information strings and write the SIG time characteristics.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.common.BelnovelLog;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.polidea.rxandroidble2.exceptions.BleScanException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The base of every device controller: it holds the device and its catalog entry, connects
 * through RxAndroidBle, and hands the operation's end to the listener, mapping each failure to the
 * BluetoothError it comes to.
 */
public abstract class BluetoothController implements BluetoothOperationDriver {

    public enum ControllerMode {
        PAIR, READ
    }

    /**
     * IDLE is the starting value; finish writes SUCCEEDED, FAILED or CANCELLED.
     */
    public enum ControllerState {
        IDLE, CONNECTING, SUCCEEDED, FAILED, CANCELLED
    }

    /**
     * The Device Information service and the string characteristics that readDeviceInfo tries, as
     * 16-bit codes that CompatBluetoothUuid expands.
     */
    private static final String DEVICE_INFORMATION = "180A";
    private static final String[] DEVICE_INFORMATION_STRINGS = {"2A24", "2A25", "2A26", "2A29"};

    protected BluetoothPeripheral bluetoothPeripheral;
    protected RxBleDevice bluetoothDevice;
    protected BluetoothOperationListener bluetoothOperationListener;
    protected int numberOfGattConnectRetriesAllowed = 2;
    protected long delayBeforeCallingDiscoverSevicesInMs = 0L;
    protected long delayAfterDiscoverServicesMs = 0L;
    protected final CompositeDisposable clientSubscriptions = new CompositeDisposable();
    /**
     * Volatile, so a getState call from another thread sees the end state that finish last wrote.
     */
    private volatile ControllerState state = ControllerState.IDLE;

    protected BluetoothController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothPeripheral = bluetoothPeripheral;
    }

    public BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }

    public ControllerState getState() {
        return state;
    }

    protected void setState(ControllerState state) {
        this.state = state;
    }

    /** Reading unless a controller pairs. */
    public ControllerMode operation() {
        return ControllerMode.READ;
    }

    /** Whether an advertised name is this controller's device. */
    public boolean isCorrectName(String name) {
        return bluetoothPeripheral.matchesRegexPattern(name);
    }

    @Override
    public void cancelOperation() {
        // When an end was already reported, the listener is null and nothing is called, though the
        // state still becomes CANCELLED.
        BluetoothOperationListener listener = finish(ControllerState.CANCELLED);
        if (listener != null) {
            listener.onFail(this, new BelnovelBluetoothException(BluetoothError.Cancelled));
        }
    }

    protected void handleSuccess(BluetoothPeripheral peripheral, List<Record> records) {
        BluetoothOperationListener listener = finish(ControllerState.SUCCEEDED);
        if (listener != null) {
            listener.onSuccess(this, records);
        }
    }

    protected void handleThrowable(Throwable throwable) {
        // Logged as a warning before the listener gets the mapped error, so the original throwable
        // and its stack stay in the log.
        BelnovelLog.w(throwable, "Bluetooth operation failed");
        BluetoothOperationListener listener = finish(ControllerState.FAILED);
        if (listener != null) {
            listener.onFail(this, toBluetoothException(throwable));
        }
    }

    /** Ends the operation in the state and hands back its listener, which is told only once. */
    private BluetoothOperationListener finish(ControllerState endState) {
        setState(endState);
        // clear rather than dispose: the subscriptions are disposed, but the container stays
        // usable for later adds.
        clientSubscriptions.clear();
        BluetoothOperationListener listener = bluetoothOperationListener;
        // Nulling the field makes every later end get null back, so a cancel after success, or a
        // failure after cancel, notifies nobody.
        bluetoothOperationListener = null;
        return listener;
    }

    /**
     * Checked in order, and the first match wins. An existing BelnovelBluetoothException is
     * returned as is, so an error chosen where it was raised keeps its BluetoothError and message.
     */
    static BelnovelBluetoothException toBluetoothException(Throwable throwable) {
        if (throwable instanceof BelnovelBluetoothException) {
            return (BelnovelBluetoothException) throwable;
        }
        BluetoothError error;
        if (throwable instanceof TimeoutException) {
            error = BluetoothError.ReadingTimeout;
        } else if (throwable instanceof BleDisconnectedException) {
            error = BluetoothError.ConnectionFailure;
        } else if (throwable instanceof BleGattException) {
            error = BluetoothError.CommunicationFailure;
        } else if (throwable instanceof BleScanException) {
            // Disabled Bluetooth gives BluetoothTurnedOff and disabled location services give
            // LocationOff. Cannot-start and scan throttling give ConnectionFailure, and every
            // other reason gives InvalidPermissions.
            int reason = ((BleScanException) throwable).getReason();
            error = reason == BleScanException.BLUETOOTH_DISABLED ? BluetoothError.BluetoothTurnedOff
                    : reason == BleScanException.LOCATION_SERVICES_DISABLED ? BluetoothError.LocationOff
                    : reason == BleScanException.BLUETOOTH_CANNOT_START || reason == BleScanException.UNDOCUMENTED_SCAN_THROTTLE
                            ? BluetoothError.ConnectionFailure
                    : BluetoothError.InvalidPermissions;
        } else if (throwable instanceof WelchAllynVerificationFailedException || throwable instanceof ChoiceMMedCryptoFailedException) {
            error = BluetoothError.PairingFailure;
        } else if (throwable instanceof PackageAccessException) {
            error = BluetoothError.InvalidLicense;
        } else if (throwable instanceof SecurityException) {
            // Checked after the library exceptions. A SecurityException, as Android throws for
            // missing Bluetooth permissions, becomes InvalidPermissions.
            error = BluetoothError.InvalidPermissions;
        } else {
            error = BluetoothError.BelnovelErrorUnknown;
        }
        // The wrapper keeps the original as its cause and copies its message, which may be null.
        return new BelnovelBluetoothException(error, throwable.getMessage(), throwable);
    }

    /**
     * Connects. A disconnect once connected ends the stream, as a device does after sending its
     * measurements; failing to connect stays an error.
     */
    protected Observable<RxBleConnection> connectRxGatt(RxBleDevice device, boolean autoConnect) {
        // defer gives each subscription its own connected flag. A resubscription, such as one from
        // retryWhen, therefore starts as not yet connected, and a failure to connect still errors.
        return Observable.defer(() -> {
            AtomicBoolean connected = new AtomicBoolean();
            return device.establishConnection(autoConnect)
                    .doOnNext(connection -> connected.set(true))
                    .onErrorResumeNext((Throwable throwable) -> connected.get() && throwable instanceof BleDisconnectedException
                            ? Observable.empty() : Observable.error(throwable));
        });
    }

    public static Single<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection connection, UUID characteristic) {
        return connection.getCharacteristic(characteristic);
    }

    /** The values of the characteristic: notifications when it notifies, else indications. */
    public static Observable<byte[]> setupCharacteristic(RxBleConnection connection, BluetoothGattCharacteristic characteristic) {
        // Properties holding PROPERTY_NOTIFY (0x10) choose notifications; any other properties,
        // indicate-only included, choose indications.
        boolean notifies = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        return (notifies ? connection.setupNotification(characteristic) : connection.setupIndication(characteristic))
                .flatMap(values -> values);
    }

    public static Observable<byte[]> setupCharacteristic(RxBleConnection connection, UUID characteristic) {
        // Looks the characteristic up on the connection first, then picks notification or
        // indication from its properties.
        return findRxCharacteristic(connection, characteristic).flatMapObservable(found -> setupCharacteristic(connection, found));
    }

    /** Notifications in the compatibility mode, for devices whose descriptor write comes late. */
    public static Observable<Observable<byte[]>> setupRxNotificationCompat(RxBleConnection connection, UUID characteristic) {
        return connection.setupNotification(characteristic, NotificationSetupMode.COMPAT);
    }

    /** The Device Information strings: model 2A24, serial 2A25, firmware 2A26, manufacturer 2A29; missing ones are left out. */
    public static Single<Map<String, String>> readDeviceInfo(RxBleConnection connection) {
        // Only codes present under 180A in the discovered services are read, so a missing one is
        // skipped rather than failing the read. Each value is decoded, trimmed and stored under
        // its code. A device with only 2A24 and 2A29 yields those two keys; without 180A, reduce
        // emits the empty seed map.
        return connection.discoverServices().flatMap(services -> Observable.fromArray(DEVICE_INFORMATION_STRINGS)
                .filter(code -> hasCharacteristic(services, DEVICE_INFORMATION, code))
                .flatMapSingle(code -> connection.readCharacteristic(CompatBluetoothUuid.getUUIDfrom16BitCode(code))
                        .map(bytes -> new String[] {code, ByteUtil.bytesToString(bytes).trim()}))
                .reduce(new HashMap<String, String>(), (info, entry) -> {
                    info.put(entry[0], entry[1]);
                    return info;
                })
                .map(info -> (Map<String, String>) info));
    }

    public static boolean canWriteSIGCurrentTime(RxBleDeviceServices services) {
        // 2A2B counts only inside the Current Time service 1805.
        return hasCharacteristic(services, "1805", "2A2B");
    }

    public static boolean canWriteSIGDateTime(RxBleDeviceServices services) {
        return hasCharacteristic(services, null, "2A08");
    }

    public static Single<byte[]> writeSIGCurrentTime(RxBleConnection connection) {
        // No presence check is made here; canWriteSIGCurrentTime answers that question from the
        // discovered services.
        return connection.writeCharacteristic(CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B"), BLEStandard.CurrentTimeService.getCurrentTime());
    }

    public static Single<byte[]> writeSIGDateTime(RxBleConnection connection, Date date) {
        return connection.writeCharacteristic(CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"), BLEStandard.DateTime.get(date));
    }

    /**
     * Both codes are expanded to base UUIDs, and a null service lets any service match. Returns
     * true at the first service holding the characteristic, and false when none does, including
     * when no services were discovered.
     */
    private static boolean hasCharacteristic(RxBleDeviceServices services, String service, String characteristic) {
        UUID wanted = CompatBluetoothUuid.getUUIDfrom16BitCode(characteristic);
        for (android.bluetooth.BluetoothGattService found : services.getBluetoothGattServices()) {
            if (service != null && !found.getUuid().equals(CompatBluetoothUuid.getUUIDfrom16BitCode(service))) {
                continue;
            }
            if (found.getCharacteristic(wanted) != null) {
                return true;
            }
        }
        return false;
    }
}
