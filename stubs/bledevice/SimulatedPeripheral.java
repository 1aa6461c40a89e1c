// Stand-in for a BLE peripheral (a device, which is not rebuilt here): simulates one under
// Robolectric's Bluetooth shadows for the real RxAndroidBle client. It has a name and the services
// and characteristics its family uses, answers reads with their values and accepts writes, and
// sends the measurement bytes a test gives it as notifications or indications, and can end the
// connection from its side.
package bledevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class SimulatedPeripheral {
    private static final UUID CLIENT_CONFIGURATION = uuid("2902");

    private final Context context;
    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<UUID, Consumer<byte[]>> answers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private volatile BluetoothGatt gatt;

    public SimulatedPeripheral(Context context, String address, String name) {
        this.context = context;
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** A 16-bit SIG code or a full UUID. */
    public static UUID uuid(String code) {
        return code.length() > 4 ? UUID.fromString(code) : UUID.fromString("0000" + code.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
    }

    /** Adds the characteristic (16-bit codes) with its properties and initial value. */
    public SimulatedPeripheral characteristic(String service, String characteristic, int properties, byte[] value) {
        BluetoothGattService gattService = services.computeIfAbsent(uuid(service),
                id -> new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(uuid(characteristic), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattCharacteristic.setValue(value);
        gattService.addCharacteristic(gattCharacteristic);
        return this;
    }

    private void connect(BluetoothGatt connection) {
        gatt = connection;
        for (BluetoothGattService service : services.values()) {
            shadowOf(connection).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CLIENT_CONFIGURATION) != null) {
                    shadowOf(connection).allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadowOf(connection).setGattCallback(new Answering(shadowOf(connection).getGattCallback()));
        shadowOf(connection).notifyConnection(device.getAddress());
    }

    /** Runs the answer with the bytes each time the client has written the characteristic, as the device's protocol replies. */
    public SimulatedPeripheral whenWritten(String characteristic, Consumer<byte[]> answer) {
        answers.put(uuid(characteristic), answer);
        return this;
    }

    /** The client's callback, with the device's answers run after each write it is told of. */
    private final class Answering extends BluetoothGattCallback {
        private final BluetoothGattCallback client;

        Answering(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            client.onCharacteristicWrite(gatt, characteristic, status);
            Consumer<byte[]> answer = answers.get(characteristic.getUuid());
            byte[] written = characteristic.getValue();
            if (answer != null) {
                // A device answers over the air a little later, not within the client's write.
                radio.schedule(() -> answer.accept(written), 20, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            client.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            client.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            client.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            client.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            client.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            client.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            client.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /**
     * Advertises the device's name and the service (a 16-bit code or a full UUID) with the
     * manufacturer data, if any: scans started later find it, and the running scans whose filters
     * match it are told of it, background scans through their pending intent.
     */
    public SimulatedPeripheral advertise(String service, byte[] manufacturerData) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06});
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(1 + name.length);
        record.write(0x09);
        record.write(name);
        UUID uuid = uuid(service);
        if (service.length() == 4) {
            int code = Integer.parseInt(service, 16);
            record.write(new byte[] {3, 0x03, (byte) code, (byte) (code >> 8)});
        } else {
            ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            record.write(17);
            record.write(0x07);
            record.write(bytes.array());
        }
        if (manufacturerData != null) {
            record.write(1 + manufacturerData.length);
            record.write(0xFF);
            record.write(manufacturerData);
        }
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.toByteArray()));
        ScanResult result = new ScanResult(device, scanRecord, -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (!scan.scanFilters().isEmpty() && scan.scanFilters().stream().noneMatch(filter -> filter.matches(result))) {
                continue;
            }
            if (scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            } else {
                scan.pendingIntent().send(context, 0, new Intent()
                        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(result)))
                        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
            }
        }
        return this;
    }

    /** Whether the client has switched on the characteristic's notifications or indications. */
    public boolean isSubscribed(String characteristic) {
        byte[] configuration = find(characteristic).getDescriptor(CLIENT_CONFIGURATION).getValue();
        return gatt != null && configuration != null && configuration.length == 2 && configuration[0] != 0;
    }

    /** The characteristic's current value, as the client last wrote or the device last sent it. */
    public byte[] value(String characteristic) {
        return find(characteristic).getValue();
    }

    /** The bytes the client last wrote to the device. */
    public byte[] lastWritten() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends the value as a notification or indication of the characteristic. */
    public void send(String characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = find(characteristic);
        gattCharacteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gattCharacteristic, value);
    }

    /** Ends the connection from the device's side, as a device does once it has sent its measurements. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private BluetoothGattCharacteristic find(String characteristic) {
        for (BluetoothGattService service : services.values()) {
            BluetoothGattCharacteristic found = service.getCharacteristic(uuid(characteristic));
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No characteristic " + characteristic);
    }
}
