/*
 * Pairs with a glucose meter by running the inherited scanning flow to completion and then setting
 * the meter's clock. The clock is set by reading the software revision, picking the V1 or V2
 * time-sync characteristic from it, enabling notifications there and writing a 10-byte local-time
 * command. Pairing emits no records.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

final class RxReliOnGlucosePairingController extends RxBleScanningController {

    static final String CUSTOM_SERVICE_V1 = "0000FFF0-0000-1000-8000-00805F9B34FB";
    static final String CUSTOM_SERVICE_V2 = "C4DEA010-5A9D-11E9-8647-D663BD873D93";
    /**
     * These are the leading header bytes of the time command built by getTime.
     */
    static final byte CUSTOM_SERVICE_WRITE_OP_CODE = (byte) 0xC0;
    static final byte CUSTOM_SERVICE_WRITE_OPERATOR = (byte) 0x03;
    static final byte CUSTOM_SERVICE_WRITE_OPERAND = (byte) 0x01;
    static final byte CUSTOM_SERVICE_WRITE_NULL = (byte) 0x00;

    static final String SOFTWARE_REVISION_CHARACTERISTIC = "00002A28-0000-1000-8000-00805F9B34FB";
    static final String TIME_SYNC_CHARACTERISTIC_WRITE_V1 = "0000FFF1-0000-1000-8000-00805F9B34FB";
    static final String TIME_SYNC_CHARACTERISTIC_WRITE_V2 = "C4DEA3BC-5A9D-11E9-8647-D663BD873D93";

    RxReliOnGlucosePairingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);
    }


    /**
     * Builds a 10-byte command in local time; the year is a little-endian uint16, so 2024 is
     * 0xE8 0x07.
     */
    private static byte[] getTime() {
        // Fields come from the device's default zone. Hour runs from 0 to 23, and the command
        // carries no seconds.
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.systemDefault());

        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .put(CUSTOM_SERVICE_WRITE_OP_CODE)
                .put(CUSTOM_SERVICE_WRITE_OPERATOR)
                .put((byte) 0x01)
                .put(CUSTOM_SERVICE_WRITE_NULL)
                .putShort((short) zonedDateTime.getYear())
                .put((byte) zonedDateTime.getMonthValue())
                .put((byte) zonedDateTime.getDayOfMonth())
                .put((byte) zonedDateTime.getHour())
                .put((byte) zonedDateTime.getMinute())
                .array();
    }

    private static Completable setTime(RxBleConnection connection) {
        return connection.readCharacteristic(UUID.fromString(SOFTWARE_REVISION_CHARACTERISTIC))
                .flatMap(bytes -> {
                    // Only the first three characters are parsed, so "1.4.2" gives 1.4 and picks
                    // V1, while "1.5" gives V2. A revision shorter than three characters, or not
                    // numeric there, throws inside flatMap and fails the Completable.
                    float firmwareVersion = Float.parseFloat(ByteUtil.bytesToString(bytes).substring(0, 3));

                    // Firmware below 1.5 uses the V1 time sync characteristic
                    String charUuid = firmwareVersion < 1.5 ? TIME_SYNC_CHARACTERISTIC_WRITE_V1 : TIME_SYNC_CHARACTERISTIC_WRITE_V2;
                    // Notifications are enabled before the write so the meter's reply is observed.
                    // The step completes on the first notification, whatever its content.
                    return connection.setupNotification(UUID.fromString(charUuid))
                            .flatMap(data -> data.mergeWith(connection.writeCharacteristic(UUID.fromString(charUuid), getTime()).ignoreElement()))
                            .firstOrError();
                }).ignoreElement();
    }

    @Override
    Observable<Record> handleConnection(RxBleConnection connection) {
        // Records from the inherited flow are discarded, and the clock is set only after that flow
        // completes. An error from either step ends pairing.
        return super.handleConnection(connection).ignoreElements().andThen(RxReliOnGlucosePairingController.setTime(connection)).andThen(Observable.empty());
    }
}
