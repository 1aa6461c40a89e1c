package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.belnovel.mobile.ble.SigControllersTest.device;
import static com.belnovel.mobile.ble.SigControllersTest.peripheral;
import static com.belnovel.mobile.ble.SigControllersTest.read;
import static com.belnovel.mobile.ble.SigControllersTest.waitFor;
import static com.belnovel.mobile.ble.SigControllersTest.withDeviceInformation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import bledevice.SimulatedPeripheral;
import io.reactivex.observers.TestObserver;

/** The vendor protocols' controllers as the code past the licence check runs them, against simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class VendorControllersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SigControllersTest.startBluetooth();
    }

    private static BigDecimal value(String number) {
        return new BigDecimal(number);
    }

    private static void assertValue(String expected, BigDecimal actual) {
        assertEquals(expected + " != " + actual, 0, value(expected).compareTo(actual));
    }

    @Test
    public void pyleMonitorAndScaleSendBigEndianValues() throws Exception {
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:01:01", "Pyle BP"))
                .characteristic("FFF0", "FFF4", PROPERTY_NOTIFY, null);
        Biometrics pressure = (Biometrics) readFirst(cuff, new PyleBPReadingController(device("AA:BB:CC:00:01:01"),
                        peripheral("{\"id\":30,\"characteristicID\":\"FFF4\",\"readingTimeout\":30}")), "FFF4",
                new byte[] {0x00, 0x00, 0x78}, new byte[] {0x00, 0x00, 0x7D, 0x00, 0x52, 0x00, 0x5A, 0x00, 0x47});
        assertValue("125", pressure.getSystolic());
        assertValue("82", pressure.getDiastolic());
        assertValue("71", pressure.getRestingHeartrate());
        assertEquals(64, pressure.getActivityID().length());

        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:01:02", "Pyle Scale"))
                .characteristic("FFF0", "FFF4", PROPERTY_NOTIFY, null);
        Weight weight = (Weight) readFirst(scale, new PyleScaleReadingController(device("AA:BB:CC:00:01:02"),
                        peripheral("{\"id\":31,\"characteristicID\":\"FFF4\",\"readingTimeout\":30}")), "FFF4",
                new byte[] {0x01, 0x02}, new byte[] {0x00, 0x00, 0x00, 0x00, 0x02, (byte) 0xC6});
        assertValue("71.0", weight.getWeight());
    }

    /** Notifications set up without the descriptor write can't be awaited: the device sends until the first record comes. */
    private static Record readFirst(SimulatedPeripheral device, RxBleController controller, String characteristic, byte[]... values)
            throws Exception {
        TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
        for (int i = 0; i < 50 && records.valueCount() == 0; i++) {
            Thread.sleep(100);
            for (byte[] value : values) {
                device.send(characteristic, value);
            }
        }
        records.dispose();
        return records.values().get(0);
    }

    private static SimulatedPeripheral choiceMMed(Context context, String address, byte[] cryptoAnswer) {
        SimulatedPeripheral device = new SimulatedPeripheral(context, address, "ChoiceMMed");
        for (String channel : new String[] {"CD01", "CD02", "CD03", "CD04"}) {
            device.characteristic("BA11", channel, PROPERTY_NOTIFY, null);
        }
        return device.characteristic("BA11", "CD20", PROPERTY_WRITE, null)
                .whenWritten("CD20", command -> device.send("CD01", cryptoAnswer));
    }

    @Test
    public void choiceMMedPairsOnEveryConnectionAndReadsTheFirstValidValue() throws Exception {
        SimulatedPeripheral oximeter = choiceMMed(context, "AA:BB:CC:00:01:03", com.belnovel.common.ByteUtil.hexStringToByteArray("55AA03B100B4"));
        Biometrics spo2 = (Biometrics) read(oximeter, new ChoiceMmedSPO2ReadingController(device("AA:BB:CC:00:01:03"),
                        peripheral("{\"id\":32,\"readingTimeout\":30}")), "CD04", 1,
                new byte[] {0x55, (byte) 0xAA, 0x0F, 0x00, 0x00}, new byte[] {0x55, (byte) 0xAA, 0x0F, 0x62, 0x4B}).get(0);
        assertValue("98", spo2.getSpo2());
        assertValue("75", spo2.getRestingHeartrate());

        SimulatedPeripheral scale = choiceMMed(context, "AA:BB:CC:00:01:04", com.belnovel.common.ByteUtil.hexStringToByteArray("55AA03B100B4"));
        Weight weight = (Weight) read(scale, new ChoiceMMedScaleReadingController(device("AA:BB:CC:00:01:04"),
                        peripheral("{\"id\":33,\"readingTimeout\":30}")), "CD04", 1,
                new byte[] {0x55, (byte) 0xAA, 0x0F, 0x00, 0x00, (byte) 0xB6, 0x02}).get(0);
        assertValue("69.4", weight.getWeight());

        SimulatedPeripheral stranger = choiceMMed(context, "AA:BB:CC:00:01:05", new byte[] {0x55, (byte) 0xAA, 0x00});
        TestObserver<Record> refused = new ChoiceMMedScaleReadingController(device("AA:BB:CC:00:01:05"),
                peripheral("{\"id\":33,\"readingTimeout\":30}")).prepareRxDevice(device("AA:BB:CC:00:01:05")).test();
        refused.awaitTerminalEvent(5, TimeUnit.SECONDS);
        refused.assertError(ChoiceMMedCryptoFailedException.class);
    }

    @Test
    public void buererScaleReadsWithTheConsentThePairingLeft() throws Exception {
        String address = "AA:BB:CC:00:01:06";
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":34,\"characteristicID\":\"2A9D\",\"readingTimeout\":30}");
        SimulatedPeripheral scale = new SimulatedPeripheral(context, address, "BF600")
                .characteristic("1805", "2A2B", PROPERTY_WRITE | PROPERTY_NOTIFY, new byte[10])
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null)
                .characteristic("181C", "2A9F", PROPERTY_INDICATE | PROPERTY_WRITE, null);
        scale.whenWritten("2A9F", consent -> scale.send("2A9F",
                consent[1] == 1 && consent[2] == (byte) 0xD2 && consent[3] == 0x04 ? new byte[] {0x20, 0x02, 0x01} : new byte[] {0x20, 0x02, 0x05}));

        TestObserver<Record> missing = new RxBuererScaleReadingController(device(address), catalogEntry).prepareRxDevice(device(address)).test();
        missing.awaitTerminalEvent(5, TimeUnit.SECONDS);
        missing.assertError(error -> "Missing Previous paired consent".equals(error.getMessage()));

        Map<Integer, Integer> consentCodes = new HashMap<>();
        consentCodes.put(1, 1234);
        ConcurrentHashMap<String, Object> session = new ConcurrentHashMap<>();
        session.put("pairedUserIndex", 1);
        session.put("consentCodes", consentCodes);
        catalogEntry.setSessionData(address, session);
        RxBuererScaleReadingController controller = new RxBuererScaleReadingController(device(address), catalogEntry);
        TestObserver<Record> records = controller.prepareRxDevice(device(address)).test();
        waitFor(scale, "2A9D");
        scale.send("2A9D", new byte[] {0x02, 0x3C, 0x37, (byte) 0xE9, 0x07, 12, 17, 8, 30, 0});
        scale.send("2A9D", new byte[] {0x00, (byte) 0xA0, 0x36});
        records.awaitTerminalEvent(5, TimeUnit.SECONDS);
        records.assertComplete().assertValueCount(2);
        assertValue("70.7", ((Weight) records.values().get(0)).getWeight());
        assertValue("69.92", ((Weight) records.values().get(1)).getWeight());
    }

    @Test
    public void omronMonitorCorrectsAWrongClockWhileReading() throws Exception {
        String address = "AA:BB:CC:00:01:07";
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, address, "BLEsmart_0001"))
                .characteristic("180F", "2A19", PROPERTY_NOTIFY, null)
                .characteristic("1805", "2A2B", PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                .characteristic("1810", "2A35", PROPERTY_INDICATE, null);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":35,\"characteristicID\":\"2A35\",\"readingTimeout\":30}");
        RxBleOmronController controller = new RxBleOmronController(device(address), catalogEntry,
                BluetoothController.ControllerMode.READ, new BloodPressureParser(catalogEntry));

        java.util.concurrent.CountDownLatch clockWritten = new java.util.concurrent.CountDownLatch(1);
        cuff.whenWritten("2A2B", time -> clockWritten.countDown());
        TestObserver<Record> records = controller.prepareRxDevice(device(address)).test();
        waitFor(cuff, "2A35");
        cuff.send("2A2B", new byte[] {(byte) 0xDA, 0x07, 1, 1, 0, 0, 0, 5, 0, 0});
        cuff.send("2A35", new byte[] {0x04, 0x7A, 0x00, 0x4F, 0x00, 0x5A, 0x00, 0x44, 0x00});
        cuff.send("2A35", new byte[] {0x04, 0x78, 0x00, 0x50, 0x00, 0x5A, 0x00, 0x40, 0x00});
        records.awaitCount(2, () -> { }, 5000);
        records.dispose();

        assertValue("122", ((Biometrics) records.values().get(0)).getSystolic());
        assertValue("64", ((Biometrics) records.values().get(1)).getRestingHeartrate());
        assertTrue(clockWritten.await(5, TimeUnit.SECONDS));
        byte[] clock = cuff.value("2A2B");
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), (clock[0] & 0xFF) | (clock[1] & 0xFF) << 8);
        assertEquals(1, clock[9]);
    }
}
