package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs the Beurer scale: registers a new user with it through the User Control Point (2A9F) with
 * a consent code of its own, and leaves the user index that the scale gives back and that code in
 * the peripheral's session data, where RxBeurerScaleReadingController looks for them.
 */
final class RxBeurerScalePairingController extends RxBleScanningController {

    private static final UUID USER_CONTROL_POINT = CompatBluetoothUuid.getUUIDfrom16BitCode("2A9F");

    RxBeurerScalePairingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Writes 0x01 (register new user) with the consent code as 16 bits, little-endian; the scale
     * answers 20 01 01 and the new user's index. The indication is set up before the write so the
     * answer cannot be missed.
     */
    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {
        int consentCode = 1 + new SecureRandom().nextInt(9999);
        byte[] register = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).putShort((short) consentCode).array();
        return connection.setupIndication(USER_CONTROL_POINT)
                .flatMap(answers -> answers.mergeWith(connection.writeCharacteristic(USER_CONTROL_POINT, register).ignoreElement()))
                .firstOrError()
                .flatMapObservable(answer -> {
                    if (answer.length < 4 || answer[0] != 0x20 || answer[1] != 0x01 || answer[2] != 0x01) {
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.PairingFailure, "The scale refused the new user"));
                    }
                    int userIndex = answer[3] & 0xFF;
                    Map<Integer, Integer> consentCodes = new HashMap<>();
                    consentCodes.put(userIndex, consentCode);
                    ConcurrentHashMap<String, Object> session = new ConcurrentHashMap<>();
                    session.put("pairedUserIndex", userIndex);
                    session.put("consentCodes", consentCodes);
                    bluetoothPeripheral.setSessionData(bluetoothDevice.getMacAddress(), session);
                    return Observable.empty();
                });
    }
}
