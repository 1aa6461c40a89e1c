/*
 * Reads weight measurements from a scale over BLE once the user index and consent code stored for
 * this device are accepted. The connection handler writes the current time, subscribes to
 * measurement indications and, alongside them, replays the consent taken from the peripheral's
 * session data for this MAC address. Each indication becomes a Weight record until a recent one
 * arrives.
 */
package com.belnovel.mobile.ble;

import android.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

final class RxBeurerScaleReadingController extends RxBleReadingController {

    RxBeurerScaleReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Returns (userIndex, consentCode) only when both are positive, and throws on a null session
     * or a non-positive value. An absent consentCodes entry for the index fails on unboxing before
     * that check.
     */
    private static Pair<Integer, Integer> getLastUserConsent(BluetoothPeripheral peripheral, String mac) {
        Map<String, Object> session = peripheral.getSessionData(mac);
        if (session != null) {
            int userIndex = (int) session.get("pairedUserIndex");
            int consentCode = ((Map<Integer, Integer>) session.get("consentCodes"))
                    .get(userIndex);
            if (userIndex > 0 && consentCode > 0) {
                return new Pair<>(userIndex, consentCode);
            }
        }
        throw new RuntimeException("Missing Previous paired consent");
    }

    /**
     * Enables indications on 2A9F, then writes four little-endian bytes: 0x02, the user index and
     * the code as 16 bits, so index 1 with code 1234 sends 02 01 D2 04. Only the first indication
     * is judged, the pair is discarded, and only completion or error escapes.
     */
    private static Completable validateUserCode(RxBleConnection rxConnection, int userIndex, int consentCode) {
        return rxConnection.setupIndication(CompatBluetoothUuid.getUUIDfrom16BitCode("2A9F"))
                .flatMap(notification -> notification.mergeWith(rxConnection.writeCharacteristic(CompatBluetoothUuid.getUUIDfrom16BitCode("2A9f"), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x02).put((byte) userIndex).putShort((short) consentCode).array()).ignoreElement()))
                .flatMapSingle(bytes -> {
                    // Any other reply errors, which ends the whole reading stream in
                    // handleConnection.
                    if (Arrays.equals(bytes, new byte[]{0x20, 0x02, 0x01})) {
                        return Single.just(new Pair<>(userIndex, consentCode));
                    }
                    return Single.error(new RuntimeException("Invalid Consent Code"));
                })
                .firstOrError()
                .ignoreElement();
    }

    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {
        // Validation is merged in only after the measurement indication is set up, so the consent
        // is sent while indications are already subscribed. takeUntil emits each record and stops
        // after the first stamped within the last 10 seconds: a reading from 5 s ago ends the
        // stream, but one from an hour ago does not.
        return BluetoothController.writeSIGCurrentTime(connection)
                .ignoreElement()
                .andThen(connection.setupIndication(bluetoothPeripheral.getCharacteristic()))
                .flatMap(notificationObservable -> notificationObservable
                        .mergeWith(validateUserCode(connection, getLastUserConsent(bluetoothPeripheral, bluetoothDevice.getMacAddress()).first, getLastUserConsent(bluetoothPeripheral, bluetoothDevice.getMacAddress()).second)))
                .map(this::parseRecord)
                .takeUntil((Record record) -> record.getTimestamp().toInstant().isAfter(Instant.now().minus(10L, ChronoUnit.SECONDS)));
    }

    @Override
    Record parseRecord(byte[] data) {
        // Clears height and BMI on the parsed record so neither is reported.
        Weight w = new BLEStandard.WeightService.Measurement(data).toRecord(bluetoothPeripheral);
        w.setBmi(null);
        w.setHeight(null);
        return w;
    }
}
