package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.SdkTestHost;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import bledevice.SimulatedPeripheral;
import io.reactivex.observers.TestObserver;

/** Device controllers as the code past the licence check runs them, against simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class SigControllersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestHost.start().close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    private static BluetoothPeripheral peripheral(String json) {
        return GsonUtil.getInstance().fromJson(json, BluetoothPeripheral.class);
    }

    private static SimulatedPeripheral withDeviceInformation(SimulatedPeripheral device) {
        return device.characteristic("180A", "2A24", PROPERTY_READ, "WS-1".getBytes(StandardCharsets.US_ASCII))
                .characteristic("180A", "2A25", PROPERTY_READ, "SN-0042".getBytes(StandardCharsets.US_ASCII))
                .characteristic("180A", "2A29", PROPERTY_READ, "Acme Scales".getBytes(StandardCharsets.US_ASCII));
    }

    private static void waitFor(SimulatedPeripheral device, String characteristic) throws InterruptedException {
        for (int i = 0; i < 500 && !device.isSubscribed(characteristic); i++) {
            Thread.sleep(10);
        }
        assertTrue(device.isSubscribed(characteristic));
    }

    @Test
    public void sigWeightScaleReadsEachMeasurement() throws Exception {
        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:01", "WS-1"))
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":7,\"type\":\"Weight Scale\",\"manufacturer\":\"Acme Scales\","
                + "\"model\":\"WS-1\",\"characteristicID\":\"2A9D\",\"readingServiceID\":\"181D\",\"readingTimeout\":30}");
        RxBleDevice device = RxBleClient.create(context).getBleDevice("AA:BB:CC:00:00:01");
        RxBluetoothSIGWeightScaleController controller = new RxBluetoothSIGWeightScaleController(device, catalogEntry);

        TestObserver<Record> records = controller.prepareRxDevice(device).test();
        waitFor(scale, "2A9D");
        scale.send("2A9D", new byte[] {0x02, 0x3C, 0x37, (byte) 0xE9, 0x07, 12, 17, 8, 30, 0});
        scale.send("2A9D", new byte[] {0x00, (byte) 0xA0, 0x36});
        records.awaitCount(2, () -> { }, 5000);
        records.dispose();

        Weight first = (Weight) records.values().get(0);
        assertEquals(0, new BigDecimal("70.7").compareTo(first.getWeight()));
        assertEquals("Acme Scales", first.getOriginalSource());
        assertEquals("WS-1", first.getSourcePeripheral());
        assertEquals(64, first.getActivityID().length());
        assertEquals(0, new BigDecimal("69.92").compareTo(((Weight) records.values().get(1)).getWeight()));
    }
}
