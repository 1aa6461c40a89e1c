/*
 * Runs the vendor-protocol controllers end to end under Robolectric, against simulated
 * peripherals, reusing the standard-service tests' setup and helpers. The builders here give each
 * SimulatedPeripheral whenWritten handlers that answer the controller's commands as the device's
 * protocol requires. A test can then subscribe to prepareRxDevice, push raw frames, and check
 * several results: the decoded records, the bytes the controller wrote, and what it left in the
 * catalog entry's session data or the stored anchor. Two tests pair first and then read with the
 * same catalog entry, because the reading relies on what the pairing left there.
 */
package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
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
        // The same permissions and enabled shadow adapter as the standard-service tests.
        SigControllersTest.startBluetooth();
    }

    private static BigDecimal value(String number) {
        return new BigDecimal(number);
    }

    /**
     * Compares with compareTo so that scale is ignored: 71.0 equals 71 here, which
     * BigDecimal.equals would reject. The failure message shows both values.
     */
    private static void assertValue(String expected, BigDecimal actual) {
        assertEquals(expected + " != " + actual, 0, value(expected).compareTo(actual));
    }

    @Test
    public void pyleMonitorAndScaleSendBigEndianValues() throws Exception {
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:01:01", "Pyle BP"))
                .characteristic("FFF0", "FFF4", PROPERTY_NOTIFY, null);
        // Each round sends the short frame ahead of the measurement frame. Read big endian,
        // 0x007D, 0x0052 and, after 0x005A, 0x0047 give the asserted 125, 82 and 71.
        Biometrics pressure = (Biometrics) readFirst(cuff, new PyleBPReadingController(device("AA:BB:CC:00:01:01"),
                        peripheral("{\"id\":30,\"characteristicID\":\"FFF4\",\"readingTimeout\":30}")), "FFF4",
                new byte[] {0x00, 0x00, 0x78}, new byte[] {0x00, 0x00, 0x7D, 0x00, 0x52, 0x00, 0x5A, 0x00, 0x47});
        assertValue("125", pressure.getSystolic());
        assertValue("82", pressure.getDiastolic());
        assertValue("71", pressure.getRestingHeartrate());
        assertEquals(64, pressure.getActivityID().length());

        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:01:02", "Pyle Scale"))
                .characteristic("FFF0", "FFF4", PROPERTY_NOTIFY, null);
        // The weight is the big-endian 0x02C6 = 710 tenths, that is 71.0.
        Weight weight = (Weight) readFirst(scale, new PyleScaleReadingController(device("AA:BB:CC:00:01:02"),
                        peripheral("{\"id\":31,\"characteristicID\":\"FFF4\",\"readingTimeout\":30}")), "FFF4",
                new byte[] {0x01, 0x02}, new byte[] {0x00, 0x00, 0x00, 0x00, 0x02, (byte) 0xC6});
        assertValue("71.0", weight.getWeight());
    }

    /** Notifications set up without the descriptor write can't be awaited: the device sends until the first record comes. */
    public static Record readFirst(SimulatedPeripheral device, RxBleController controller, String characteristic, byte[]... values)
            throws Exception {
        // Subscribing starts the connection; no subscription wait follows.
        TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
        // Up to 50 rounds 100 ms apart, about five seconds. Each round resends all the values in
        // order until a record shows up, so sends made before the controller listens do no harm.
        for (int i = 0; i < 50 && records.valueCount() == 0; i++) {
            Thread.sleep(100);
            for (byte[] value : values) {
                device.send(characteristic, value);
            }
        }
        records.dispose();
        // If no record came within the five seconds, get(0) on the empty list throws
        // IndexOutOfBoundsException.
        return records.values().get(0);
    }

    /**
     * Four notifying channels, CD01 to CD04, and a command channel, CD20, under service BA11. A
     * write to CD20 is answered on CD01 with the given bytes, and the answer decides whether the
     * controller proceeds or fails its crypto check.
     */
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
        // The catalog entry gives no characteristicID, yet the readings come on CD04. The first
        // frame's zero fields are passed over, and the second gives 0x62 = 98 SpO2 and 0x4B = 75
        // beats.
        Biometrics spo2 = (Biometrics) read(oximeter, new ChoiceMmedSPO2ReadingController(device("AA:BB:CC:00:01:03"),
                        peripheral("{\"id\":32,\"readingTimeout\":30}")), "CD04", 1,
                new byte[] {0x55, (byte) 0xAA, 0x0F, 0x00, 0x00}, new byte[] {0x55, (byte) 0xAA, 0x0F, 0x62, 0x4B}).get(0);
        assertValue("98", spo2.getSpo2());
        assertValue("75", spo2.getRestingHeartrate());

        SimulatedPeripheral scale = choiceMMed(context, "AA:BB:CC:00:01:04", com.belnovel.common.ByteUtil.hexStringToByteArray("55AA03B100B4"));
        // The weight is the little-endian 0x02B6 = 694 tenths in the last two bytes, which is
        // 69.4.
        Weight weight = (Weight) read(scale, new ChoiceMMedScaleReadingController(device("AA:BB:CC:00:01:04"),
                        peripheral("{\"id\":33,\"readingTimeout\":30}")), "CD04", 1,
                new byte[] {0x55, (byte) 0xAA, 0x0F, 0x00, 0x00, (byte) 0xB6, 0x02}).get(0);
        assertValue("69.4", weight.getWeight());

        // The same device layout with a three-byte answer. The controller must fail with
        // ChoiceMMedCryptoFailedException instead of reading.
        choiceMMed(context, "AA:BB:CC:00:01:05", new byte[] {0x55, (byte) 0xAA, 0x00});
        TestObserver<Record> refused = new ChoiceMMedScaleReadingController(device("AA:BB:CC:00:01:05"),
                peripheral("{\"id\":33,\"readingTimeout\":30}")).prepareRxDevice(device("AA:BB:CC:00:01:05")).test();
        // Returns after five seconds at most; assertError then fails if no error came by that
        // time.
        refused.awaitTerminalEvent(5, TimeUnit.SECONDS);
        refused.assertError(ChoiceMMedCryptoFailedException.class);
    }

    @Test
    public void buererScaleReadsWithTheConsentThePairingLeft() throws Exception {
        String address = "AA:BB:CC:00:01:06";
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":14,\"characteristicID\":\"2A9D\",\"readingTimeout\":30}");
        // This scale has no device information. 2A2B takes the clock, 2A9D the weights and 2A9F
        // the user control commands.
        SimulatedPeripheral scale = new SimulatedPeripheral(context, address, "BF600")
                .characteristic("1805", "2A2B", PROPERTY_WRITE | PROPERTY_NOTIFY, new byte[10])
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null)
                .characteristic("181C", "2A9F", PROPERTY_INDICATE | PROPERTY_WRITE, null);
        // As the scale does: a new user (01 and a consent code) becomes user 3; consent (02, user, code) is checked against it.
        int[] registered = new int[1];
        // A one-element array, because the lambda can capture only effectively final locals but
        // must keep the registered code between writes.
        scale.whenWritten("2A9F", command -> {
            // The consent code is the command's last two bytes, little endian.
            int code = (command[command.length - 2] & 0xFF) | (command[command.length - 1] & 0xFF) << 8;
            if (command[0] == 0x01) {
                registered[0] = code;
                // The registration answer names user index 3, which pairing is expected to keep as
                // pairedUserIndex.
                scale.send("2A9F", new byte[] {0x20, 0x01, 0x01, 0x03});
            } else {
                // Consent passes only for user 3 with the code registered earlier; any other pair
                // of user and code gets the 0x05 reply.
                scale.send("2A9F", command[1] == 3 && code == registered[0] ? new byte[] {0x20, 0x02, 0x01} : new byte[] {0x20, 0x02, 0x05});
            }
        });

        // A reading before any pairing must fail with this exact message, since the catalog entry
        // holds no consent for the address yet.
        TestObserver<Record> missing = new RxBeurerScaleReadingController(device(address), catalogEntry).prepareRxDevice(device(address)).test();
        missing.awaitTerminalEvent(5, TimeUnit.SECONDS);
        missing.assertError(error -> "Missing Previous paired consent".equals(error.getMessage()));

        // createController in PAIR mode chooses the pairing controller for this catalog entry; its
        // last argument is null here.
        RxBleController pairing = RxBelnovelBluetoothKt.createController(catalogEntry, BluetoothController.ControllerMode.PAIR, device(address), null);
        assertTrue(pairing.prepareRxDevice(device(address)).toList().blockingGet().isEmpty());
        // Pairing left user index 3 in the entry's session data for this address.
        assertEquals(3, catalogEntry.getSessionData(address).get("pairedUserIndex"));
        RxBeurerScaleReadingController controller = new RxBeurerScaleReadingController(device(address), catalogEntry);
        // The same catalog entry is used, so the reading finds the stored index and its consent
        // check passes.
        TestObserver<Record> records = controller.prepareRxDevice(device(address)).test();
        waitFor(scale, "2A9D");
        scale.send("2A9D", new byte[] {0x02, 0x3C, 0x37, (byte) 0xE9, 0x07, 12, 17, 8, 30, 0});
        scale.send("2A9D", new byte[] {0x00, (byte) 0xA0, 0x36});
        // Unlike the standard scale's controller, this one completes by itself after the two
        // weights.
        records.awaitTerminalEvent(5, TimeUnit.SECONDS);
        records.assertComplete().assertValueCount(2);
        assertValue("70.7", ((Weight) records.values().get(0)).getWeight());
        assertValue("69.92", ((Weight) records.values().get(1)).getWeight());
    }

    @Test
    public void omronMonitorCorrectsAWrongClockWhileReading() throws Exception {
        String address = "AA:BB:CC:00:01:07";
        // Battery level 2A19, current time 2A2B and blood pressure 2A35. The controller must
        // subscribe to both 2A35 and 2A2B, as the two waitFor calls check.
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, address, "BLEsmart_0001"))
                .characteristic("180F", "2A19", PROPERTY_NOTIFY, null)
                .characteristic("1805", "2A2B", PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                .characteristic("1810", "2A35", PROPERTY_INDICATE, null);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":35,\"characteristicID\":\"2A35\",\"readingTimeout\":30}");
        RxBleOmronController controller = new RxBleOmronController(device(address), catalogEntry,
                BluetoothController.ControllerMode.READ, new BloodPressureParser(catalogEntry));

        // Counted down by a write to 2A2B, so the clock correction can be awaited apart from the
        // records.
        java.util.concurrent.CountDownLatch clockWritten = new java.util.concurrent.CountDownLatch(1);
        cuff.whenWritten("2A2B", time -> clockWritten.countDown());
        TestObserver<Record> records = controller.prepareRxDevice(device(address)).test();
        waitFor(cuff, "2A35");
        waitFor(cuff, "2A2B");
        // The clock the cuff notifies is a wrong one. The controller must answer by writing the
        // current time while the measurements keep coming.
        cuff.send("2A2B", new byte[] {(byte) 0xDA, 0x07, 1, 1, 0, 0, 0, 5, 0, 0});
        cuff.send("2A35", new byte[] {0x04, 0x7A, 0x00, 0x4F, 0x00, 0x5A, 0x00, 0x44, 0x00});
        // The second measurement's pulse is 0x40 = 64, asserted below.
        cuff.send("2A35", new byte[] {0x04, 0x78, 0x00, 0x50, 0x00, 0x5A, 0x00, 0x40, 0x00});
        records.awaitCount(2, () -> { }, 5000);
        records.dispose();

        assertValue("122", ((Biometrics) records.values().get(0)).getSystolic());
        assertValue("64", ((Biometrics) records.values().get(1)).getRestingHeartrate());
        // The clock write is checked only after the records and may still be in flight, hence the
        // latch.
        assertTrue(clockWritten.await(5, TimeUnit.SECONDS));
        byte[] clock = cuff.value("2A2B");
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), (clock[0] & 0xFF) | (clock[1] & 0xFF) << 8);
        assertEquals(1, clock[9]);
    }

    /** Seconds since 2010-01-01 local midnight, little endian, as Welch Allyn devices count time. */
    private static byte[] welchAllynTime(java.util.Date date) {
        // Counts whole seconds from the local-midnight epoch that the GregorianCalendar builds
        // here; a date before that epoch gives a negative count.
        long seconds = (date.getTime() - new java.util.GregorianCalendar(2010, 0, 1).getTimeInMillis()) / 1000;
        // Keeps only the low 32 bits, least significant byte first; for example, 300 seconds gives
        // 0x2C, 0x01, 0, 0.
        return new byte[] {(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }

    /** A Welch Allyn device: it gives its password to the account written in pairing and a random number on each connection. */
    private static SimulatedPeripheral welchAllyn(Context context, String address, String name, String characteristic, List<byte[]> written,
            byte[]... readings) {
        // Service 7809 has 8A82 for the device's answers and 8A81 for the client's commands, plus
        // 8A22 and the reading characteristic. Every characteristic but the command channel
        // indicates.
        SimulatedPeripheral device = withDeviceInformation(new SimulatedPeripheral(context, address, name))
                .characteristic("7809", "8A82", PROPERTY_INDICATE, null)
                .characteristic("7809", "8A81", PROPERTY_WRITE, null)
                .characteristic("7809", "8A22", PROPERTY_INDICATE, null)
                .characteristic("7809", characteristic, PROPERTY_INDICATE, null);
        // Each command is logged in order. Command 0x21 is answered on 8A82 with 0xA0 and the
        // password 1, 2, 3, 4. Command 0x20 releases all the readings on the reading
        // characteristic.
        device.whenWritten("8A81", command -> {
            written.add(command);
            if (command[0] == 0x21) {
                device.send("8A82", new byte[] {(byte) 0xA0, 1, 2, 3, 4});
            }
            if (command[0] == 0x20) {
                for (byte[] reading : readings) {
                    device.send(characteristic, reading);
                }
            }
        });
        return device;
    }

    @Test
    public void welchAllynPairingLeavesThePasswordThatTheReadingVerifiesWith() throws Exception {
        String address = "AA:BB:CC:00:01:08";
        List<byte[]> written = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Truncated to whole seconds and set a minute back, so the four-byte seconds count decodes
        // to exactly this Date.
        java.util.Date measured = new java.util.Date(System.currentTimeMillis() / 1000 * 1000 - 60_000);
        byte[] time = welchAllynTime(measured);
        // The standard pressure fields 122, 79 and 90, then the four time bytes, then the pulse
        // 0x0044 = 68.
        SimulatedPeripheral cuff = welchAllyn(context, address, "1BP100", "8A91", written,
                new byte[] {0x00, 0x7A, 0x00, 0x4F, 0x00, 0x5A, 0x00, time[0], time[1], time[2], time[3], 0x44, 0x00});
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":36,\"manufacturer\":\"Welch Allyn\",\"characteristicID\":\"8A91\",\"readingTimeout\":30}");

        RxBleWelchAllynPairingController pairing = new RxBleWelchAllynPairingController(device(address), catalogEntry);
        TestObserver<Record> paired = pairing.prepareRxDevice(pairing.bluetoothDevice).test();
        waitFor(cuff, "8A91");
        // The random number the device sends on this connection: 0x10, 0x20, 0x30, 0x40.
        cuff.send("8A82", new byte[] {(byte) 0xA1, 0x10, 0x20, 0x30, 0x40});
        paired.awaitTerminalEvent(10, TimeUnit.SECONDS);
        paired.assertComplete().assertNoValues();
        Thread.sleep(100); // the device hears the last write a little later
        // The second command is 0x20 followed by the random number XORed byte by byte with the
        // password: 0x10 ^ 1 = 0x11, 0x20 ^ 2 = 0x22, 0x30 ^ 3 = 0x33, 0x40 ^ 4 = 0x44.
        assertArrayEquals(new byte[] {0x20, 0x11, 0x22, 0x33, 0x44}, written.get(1));
        assertEquals(0x22, written.get(written.size() - 1)[0]);

        // Cleared so that the reading's commands start at index 0.
        written.clear();
        RxBleWelchAllynBPReadingController reading = new RxBleWelchAllynBPReadingController(device(address), catalogEntry);
        TestObserver<Record> records = reading.prepareRxDevice(reading.bluetoothDevice).test();
        waitFor(cuff, "8A91");
        cuff.send("8A82", new byte[] {(byte) 0xA1, 0x05, 0x06, 0x07, 0x08});
        records.awaitTerminalEvent(10, TimeUnit.SECONDS);
        records.assertComplete().assertValueCount(1);
        // No 0x21 request comes first, because the reading answers with the password left by
        // pairing. The bytes are 5 ^ 1 = 4, 6 ^ 2 = 4, 7 ^ 3 = 4 and 8 ^ 4 = 0x0C.
        assertArrayEquals(new byte[] {0x20, 0x04, 0x04, 0x04, 0x0C}, written.get(0));
        Biometrics pressure = (Biometrics) records.values().get(0);
        assertValue("122", pressure.getSystolic());
        assertValue("68", pressure.getRestingHeartrate());
        // The device's time bytes decode back to the measured instant.
        assertEquals(measured, pressure.getTimestamp());
        // The catalog entry names no model, so the model from device information becomes the
        // source peripheral.
        assertEquals("WS-1", pressure.getSourcePeripheral());
    }

    private static byte[] welchAllynWeight(int tenths, java.util.Date date) {
        byte[] time = welchAllynTime(date);
        // The weight in tenths, little endian in bytes 1 and 2, then the device time in bytes 5 to
        // 8. For example, 705 gives 0xC1, 0x02 and reads as 70.5.
        return new byte[] {0x00, (byte) tenths, (byte) (tenths >> 8), 0x00, (byte) 0xFF, time[0], time[1], time[2], time[3]};
    }

    @Test
    public void welchAllynAndZewaScalesReadWeightsAfterVerifying() throws Exception {
        // An hour back in whole seconds, so the decoded timestamp equals it exactly.
        java.util.Date earlier = new java.util.Date(System.currentTimeMillis() / 1000 * 1000 - 3_600_000);
        // Session data is put straight into each catalog entry in place of a pairing. It holds the
        // same password that the simulated device hands out for 0x21.
        ConcurrentHashMap<String, Object> session = new ConcurrentHashMap<>();
        session.put("password", new byte[] {1, 2, 3, 4});
        List<byte[]> written = new java.util.concurrent.CopyOnWriteArrayList<>();

        SimulatedPeripheral zewa = welchAllyn(context, "AA:BB:CC:00:01:09", "1ZEWA", "8A21", written,
                welchAllynWeight(705, earlier), welchAllynWeight(698, new java.util.Date()));
        BluetoothPeripheral zewaEntry = peripheral("{\"id\":37,\"model\":\"WS-Z\",\"characteristicID\":\"8A21\",\"readingTimeout\":30}");
        zewaEntry.setSessionData("AA:BB:CC:00:01:09", session);
        ZewaScaleReadingController controller = new ZewaScaleReadingController(device("AA:BB:CC:00:01:09"), zewaEntry);
        TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
        waitFor(zewa, "8A21");
        // A zero random number, so the verification answer equals the password itself.
        zewa.send("8A82", new byte[] {(byte) 0xA1, 0, 0, 0, 0});
        records.awaitTerminalEvent(10, TimeUnit.SECONDS);
        records.assertComplete().assertValueCount(2);
        assertValue("70.5", ((Weight) records.values().get(0)).getWeight());
        assertEquals(earlier, records.values().get(0).getTimestamp());
        assertValue("69.8", ((Weight) records.values().get(1)).getWeight());
        // The catalog model WS-Z, not the device's model, becomes this scale's source.
        assertEquals("WS-Z", records.values().get(1).getSourcePeripheral());

        // Shares the command log and the session map with the first scale.
        SimulatedPeripheral scale = welchAllyn(context, "AA:BB:CC:00:01:0A", "1SC100", "8A21", written, welchAllynWeight(812, earlier));
        BluetoothPeripheral scaleEntry = peripheral("{\"id\":38,\"characteristicID\":\"8A21\",\"readingTimeout\":30}");
        scaleEntry.setSessionData("AA:BB:CC:00:01:0A", session);
        RxBleWelchAllynScaleReadingController welchAllyn = new RxBleWelchAllynScaleReadingController(device("AA:BB:CC:00:01:0A"), scaleEntry);
        TestObserver<Record> weights = welchAllyn.prepareRxDevice(welchAllyn.bluetoothDevice).test();
        waitFor(scale, "8A21");
        scale.send("8A82", new byte[] {(byte) 0xA1, 0, 0, 0, 0});
        // This controller's completion is not awaited; the test takes the first weight and then
        // disposes.
        weights.awaitCount(1, () -> { }, 5000);
        weights.dispose();
        assertValue("81.2", ((Weight) weights.values().get(0)).getWeight());
        assertEquals("WS-1", weights.values().get(0).getSourcePeripheral());
    }

    /** A Zewa 21300 V2 scale: it acknowledges each command, and asks for the initialization after the login and a user's binding. */
    private static SimulatedPeripheral zewaV2(Context context, String address, List<Integer> commands) {
        // Service A600: A621 carries the scale's frames, A622 and A624 take writes, A625 carries
        // the acknowledgements and A626 the measurements.
        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, address, "21300"))
                .characteristic("A600", "A621", PROPERTY_NOTIFY, null)
                .characteristic("A600", "A622", PROPERTY_WRITE, null)
                .characteristic("A600", "A624", PROPERTY_WRITE, null)
                .characteristic("A600", "A625", PROPERTY_NOTIFY, null)
                .characteristic("A600", "A626", PROPERTY_NOTIFY, null);
        scale.whenWritten("A624", frame -> {
            // The command number is bytes 2 and 3 of the frame, big endian. Each command is logged
            // and acknowledged on A625.
            int command = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
            commands.add(command);
            scale.send("A625", new byte[] {0x00, 0x01, 0x01});
            // Commands 0x0008 and 0x0003 also get a frame on A621, ending in 0x09 and 0x04
            // respectively.
            if (command == 0x0008) {
                scale.send("A621", new byte[] {0x10, 0x02, 0x00, 0x09});
            } else if (command == 0x0003) {
                scale.send("A621", new byte[] {0x10, 0x02, 0x00, 0x04});
            }
        });
        return scale;
    }

    private static byte[] zewaV2Weight(int hundredths, long epochSecond) {
        // A big-endian ByteBuffer filled exactly: 1 + 1 + 2 + 2 + 4 + 2 + 4 + 1 = 17 bytes. The
        // weight is a 16-bit count of hundredths, so 7250 reads as 72.50, followed by the time in
        // epoch seconds.
        return java.nio.ByteBuffer.allocate(17).put((byte) 0x10).put((byte) 0x0F).putShort((short) 0x4802).putShort((short) 11)
                .putInt(1).putShort((short) hundredths).putInt((int) epochSecond).put((byte) 48).array();
    }

    @Test
    public void zewa21300V2LogsInBindsTheUserAndReadsItsMeasurements() throws Exception {
        String address = "AA:BB:CC:00:01:0B";
        // Shared by the pairing and the reading, so its last entry after the reading is the
        // reading's final command.
        List<Integer> commands = new java.util.concurrent.CopyOnWriteArrayList<>();
        SimulatedPeripheral scale = zewaV2(context, address, commands);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":39,\"model\":\"21300 V2\",\"characteristicID\":\"A626\",\"readingTimeout\":30}");
        // A 31-byte advertisement with only index 24 set, handed to the pairing controller through
        // CompatScanRecord.
        byte[] advertisement = new byte[31];
        advertisement[24] = 1;
        // The login frame the scale sends; both the pairing and the reading wait for the A625
        // subscription before it goes out.
        byte[] login = {0x10, 0x09, 0x00, 0x07, 1, 2, 3, 4, 5, 6, 0x33};

        Zewa21300V2ScalePairingController pairing = new Zewa21300V2ScalePairingController(device(address), catalogEntry,
                new CompatScanRecord(advertisement));
        TestObserver<Record> paired = pairing.prepareRxDevice(pairing.bluetoothDevice).test();
        waitFor(scale, "A625");
        scale.send("A621", login);
        paired.awaitTerminalEvent(10, TimeUnit.SECONDS);
        paired.assertComplete().assertNoValues();
        // Pairing must send exactly 0x0008, 0x000A and 0x0003, in that order.
        assertEquals(java.util.Arrays.asList(0x0008, 0x000A, 0x0003), commands);

        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        Zewa21300V2ScaleReadingController reading = new Zewa21300V2ScaleReadingController(device(address), catalogEntry);
        TestObserver<Record> records = reading.prepareRxDevice(reading.bluetoothDevice).test();
        waitFor(scale, "A625");
        scale.send("A621", login);
        // The weights are sent only once the controller has subscribed to A626.
        waitFor(scale, "A626");
        scale.send("A626", zewaV2Weight(7250, hourAgo));
        scale.send("A626", zewaV2Weight(7190, System.currentTimeMillis() / 1000));
        records.awaitTerminalEvent(10, TimeUnit.SECONDS);
        records.assertComplete().assertValueCount(2);
        assertValue("72.50", ((Weight) records.values().get(0)).getWeight());
        // The device's epoch seconds become the timestamp unchanged, with UTC offset Z.
        assertEquals(hourAgo * 1000, records.values().get(0).getTimestamp().getTime());
        assertEquals("Z", records.values().get(0).getUtcOffset());
        assertValue("71.90", ((Weight) records.values().get(1)).getWeight());
        // After the weights, the controller's last command must be 0x4801.
        assertEquals(0x4801, (int) commands.get(commands.size() - 1));
    }

    private static byte[] glucose(int sequence, int mgPerDl) {
        // The top four bits, 0xB, are fixed and the value sits in the low twelve, so mgPerDl must
        // stay below 4096. For example, 110 gives 0xB06E.
        int concentration = 0xB000 | mgPerDl;
        return new byte[] {0x02, (byte) sequence, (byte) (sequence >> 8), (byte) 0xE9, 0x07, 12, 17, 7, 0, 0,
                (byte) concentration, (byte) (concentration >> 8), 0x11};
    }

    /** A SIG glucose meter: it tells how many readings it holds, and sends those from a sequence number on through its record access point. */
    static SimulatedPeripheral glucoseMeter(Context context, String address, int count, byte[]... readings) {
        SimulatedPeripheral meter = withDeviceInformation(new SimulatedPeripheral(context, address, "Meter"))
                .characteristic("1808", "2A18", PROPERTY_NOTIFY, null)
                .characteristic("1808", "2A52", PROPERTY_INDICATE | PROPERTY_WRITE, null);
        // Opcode 4 is answered with a count response whose low byte is count. Opcode 1 takes its
        // start sequence from bytes 3 and 4 and sends each reading at or above it, then a
        // completion on 2A52.
        return meter.whenWritten("2A52", command -> {
            if (command[0] == 0x04) {
                meter.send("2A52", new byte[] {0x05, 0x00, (byte) count, 0x00});
            } else if (command[0] == 0x01) {
                int from = (command[3] & 0xFF) | (command[4] & 0xFF) << 8;
                for (byte[] reading : readings) {
                    // A reading's sequence number is its bytes 1 and 2, little endian, as
                    // glucose() writes them.
                    if (((reading[1] & 0xFF) | (reading[2] & 0xFF) << 8) >= from) {
                        meter.send("2A18", reading);
                    }
                }
                meter.send("2A52", new byte[] {0x06, 0x00, 0x01, 0x01});
            }
        });
    }

    @Test
    public void reliOnMeterSendsItsTwentyNewestReadings() throws Exception {
        String address = "AA:BB:CC:00:01:0C";
        // The meter reports 22 records while holding four, with sequences 1, 2, 21 and 22.
        glucoseMeter(context, address, 22, glucose(1, 90), glucose(2, 101), glucose(21, 120), glucose(22, 131));
        RxReliOnGlucoseReadingController controller = new RxReliOnGlucoseReadingController(device(address),
                peripheral("{\"id\":40,\"characteristicID\":\"2A18\",\"readingTimeout\":30}"));

        List<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).toList().blockingGet();

        // Three records come back, which needs a start sequence of 2, that is 22 minus 20, giving
        // readings 2, 21 and 22.
        assertEquals(3, records.size());
        assertValue("101", ((com.belnovel.mobile.record.Diabetes) records.get(0)).getBloodGlucose());
        assertValue("131", ((com.belnovel.mobile.record.Diabetes) records.get(2)).getBloodGlucose());
    }

    @Test
    public void agamatrixMeterReadsFromItsAnchorPastTheAuthorization() throws Exception {
        String address = "AA:BB:CC:00:01:0D";
        // Besides the standard glucose service, a vendor service with two readable characteristics
        // holding 1 and two write-only ones. The last of these receives the time.
        SimulatedPeripheral meter = glucoseMeter(context, address, 3, glucose(7, 95), glucose(8, 104), glucose(9, 112))
                .characteristic("d7a3a9f2-3f26-4c39-a4f3-57bbdc2d9c46", "ca312059-b749-466d-9fc2-3b23f03bd3c4", PROPERTY_READ, new byte[] {0x01})
                .characteristic("d7a3a9f2-3f26-4c39-a4f3-57bbdc2d9c46", "5d90e5d2-e240-4503-a824-19b1eeab6b87", PROPERTY_READ | PROPERTY_WRITE, new byte[] {0x01})
                .characteristic("d7a3a9f2-3f26-4c39-a4f3-57bbdc2d9c46", "521cd437-67bb-4acc-9ff8-d2d39c5ca158", PROPERTY_WRITE, null)
                .characteristic("d7a3a9f2-3f26-4c39-a4f3-57bbdc2d9c46", "5ec7ec13-0479-47fc-9d97-01e17afb4642", PROPERTY_WRITE, null);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":41,\"characteristicID\":\"2A18\",\"readingTimeout\":30}");

        // The meter asks for authorization, and no Agamatrix licence ships: the reading stops there.
        RxBleAgamatrixReadingController controller = new RxBleAgamatrixReadingController(context, device(address), catalogEntry, "agamatrix.license");
        TestObserver<Record> refused = controller.prepareRxDevice(controller.bluetoothDevice).test();
        refused.awaitTerminalEvent(10, TimeUnit.SECONDS);
        refused.assertNoValues().assertError(java.io.IOException.class);

        // Behind the authorization: the time is written and the readings from the anchor come, moving it on.
        BLESharedPrefsManager.saveAnchorForDevice(address, 8);
        // Runs the time write and the reading retrieval directly on a connection of its own, past
        // the authorization step. blockingFirst takes the first list and then disposes the
        // connection.
        List<BLEStandard.Glucose.GlucoseReading> readings = device(address).establishConnection(false)
                .flatMapSingle(connection -> RxBleAgamatrixControllersKt.writeCustomTime(connection)
                        .andThen(RxBleAgamatrixControllersKt.retrieveReadings(device(address), connection)))
                .blockingFirst();
        // Saves the first reading's sequence plus one, 8 + 1 = 9, as asserted below.
        RxBleAgamatrixControllersKt.saveAnchor(address, readings.get(0).getSequenceNumber() + 1);

        assertEquals(2, readings.size());
        assertValue("104", readings.get(0).toRecord(catalogEntry).getBloodGlucose());
        assertEquals(9, BLESharedPrefsManager.getAnchorForDevice(address));
        // The time characteristic's first two bytes hold the GMT year, little endian.
        assertEquals(java.time.ZonedDateTime.now(java.time.ZoneId.of("GMT")).getYear(), (meter.value("5ec7ec13-0479-47fc-9d97-01e17afb4642")[0] & 0xFF)
                | (meter.value("5ec7ec13-0479-47fc-9d97-01e17afb4642")[1] & 0xFF) << 8);
    }

    private static final String AD_SERVICE = "233BF000-5A34-1B6D-975C-000D5690ABE4";
    private static final String AD_CUSTOM = "233BF001-5A34-1B6D-975C-000D5690ABE4";
    private static final String TRUE_METRIX_SERVICE = "00A215BD-9B02-4E5A-9A65-98F1095F4755";
    private static final String TRUE_METRIX_COMMAND = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    /**
     * A device with device information, one indicating reading characteristic and a readable,
     * writable 2A2B clock that starts as ten zero bytes.
     */
    private static SimulatedPeripheral pairable(Context context, String address, String service, String characteristic) {
        return withDeviceInformation(new SimulatedPeripheral(context, address, "Pairable"))
                .characteristic(service, characteristic, PROPERTY_INDICATE, null)
                .characteristic("1805", "2A2B", PROPERTY_READ | PROPERTY_WRITE, new byte[10]);
    }

    private static void pair(RxBleController controller) {
        TestObserver<Record> paired = controller.prepareRxDevice(controller.bluetoothDevice).test();
        // Pairing must complete with no records within 15 seconds; if it does not, assertComplete
        // fails.
        paired.awaitTerminalEvent(15, TimeUnit.SECONDS);
        paired.assertComplete().assertNoValues();
    }

    @Test
    public void pairingControllersSetTheirDevicesUp() throws Exception {
        List<byte[]> written = new java.util.concurrent.CopyOnWriteArrayList<>();
        // This device also reports firmware 1.4.2 on 2A28 and takes commands on FFF1.
        SimulatedPeripheral reliOn = pairable(context, "AA:BB:CC:00:01:0E", "1808", "2A18")
                .characteristic("180A", "2A28", PROPERTY_READ, "1.4.2".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .characteristic("FFF0", "FFF1", PROPERTY_NOTIFY | PROPERTY_WRITE, null);
        // Logs each write and acknowledges it with 0x06, 0x00.
        reliOn.whenWritten("FFF1", time -> {
            written.add(time);
            reliOn.send("FFF1", new byte[] {0x06, 0x00});
        });
        pair(new RxReliOnGlucosePairingController(device("AA:BB:CC:00:01:0E"), peripheral("{\"id\":42,\"characteristicID\":\"2A18\",\"readingTimeout\":30}")));
        int year = java.time.ZonedDateTime.now().getYear();
        // Only the first six bytes are compared: the command bytes C0 03 01 00, then the year,
        // little endian.
        assertArrayEquals(new byte[] {(byte) 0xC0, 0x03, 0x01, 0x00, (byte) year, (byte) (year >> 8)}, java.util.Arrays.copyOf(written.get(0), 6));

        SimulatedPeripheral trueMetrix = pairable(context, "AA:BB:CC:00:01:0F", "1808", "2A18")
                .characteristic(TRUE_METRIX_SERVICE, TRUE_METRIX_COMMAND, PROPERTY_INDICATE | PROPERTY_WRITE, null);
        written.clear();
        trueMetrix.whenWritten(TRUE_METRIX_COMMAND, command -> {
            written.add(command);
            // Acknowledges each command by echoing its opcode, or for opcode 0x0B the byte after
            // it.
            trueMetrix.send(TRUE_METRIX_COMMAND, new byte[] {0x06, 0x00, command[0] == 0x0B ? command[1] : command[0], 0x00});
        });
        pair(new TrueMetrixPairingController(device("AA:BB:CC:00:01:0F"), peripheral("{\"id\":43,\"characteristicID\":\"2A18\",\"readingTimeout\":30}")));
        assertArrayEquals(new byte[] {0x0B, 0x01}, written.get(0));
        // The second command carries the year's last two digits, year % 100.
        assertArrayEquals(new byte[] {0x07, (byte) (year % 100)}, java.util.Arrays.copyOf(written.get(1), 2));

        SimulatedPeripheral scale = pairable(context, "AA:BB:CC:00:01:10", "181D", "2A9D").characteristic(AD_SERVICE, AD_CUSTOM, PROPERTY_WRITE, null);
        pair(new ADPairingController(device("AA:BB:CC:00:01:10"), peripheral("{\"id\":44,\"characteristicID\":\"2A9D\",\"readingTimeout\":30}")));
        // The vendor characteristic must end up holding exactly these four bytes.
        assertArrayEquals(new byte[] {0x03, 0x01, (byte) 0xA6, 0x01}, scale.value(AD_CUSTOM));

        SimulatedPeripheral accuChek = pairable(context, "AA:BB:CC:00:01:11", "1808", "2A18");
        pair(new RocheRxAccuCheckScanningController(device("AA:BB:CC:00:01:11"), peripheral("{\"id\":45,\"characteristicID\":\"2A18\",\"readingTimeout\":30}")));
        // This pairing controller writes the clock to 2A2B; its year is read back little endian.
        assertEquals(year, (accuChek.value("2A2B")[0] & 0xFF) | (accuChek.value("2A2B")[1] & 0xFF) << 8);
    }

    @Test
    public void heartRateIsTheWindowsLowestWithItsMedianAndRange() throws Exception {
        // The TestScheduler replaces the computation scheduler so the measuring window can pass
        // without real waiting.
        io.reactivex.schedulers.TestScheduler clock = new io.reactivex.schedulers.TestScheduler();
        io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            SimulatedPeripheral strap = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:01:12", "HR-1"))
                    .characteristic("180D", "2A37", PROPERTY_NOTIFY, null);
            RxHeartRateReadingController controller = new RxHeartRateReadingController(device("AA:BB:CC:00:01:12"),
                    peripheral("{\"id\":46,\"characteristicID\":\"2A37\",\"readingTimeout\":90}"));
            TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
            boolean sent = false;
            // A minute on the clock passes in a few seconds: the window is min(90, 60) seconds.
            for (int i = 0; i < 2000 && records.valueCount() == 0 && records.errorCount() == 0; i++) {
                // Each round moves virtual time by 100 ms and sleeps 5 ms of real time; 2000
                // rounds allow 200 s of virtual time.
                clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                Thread.sleep(5);
                if (!sent && strap.isSubscribed("2A37")) {
                    // Gives the subscription time to take effect before the first beat, as waitFor
                    // does.
                    Thread.sleep(200);
                    // With a zero flags byte, each beat is a single byte: 72, 65, 0 and 80.
                    for (int beat : new int[] {72, 65, 0, 80}) {
                        strap.send("2A37", new byte[] {0x00, (byte) beat});
                    }
                    sent = true;
                }
            }
            records.assertNoErrors().assertValueCount(1);
            Biometrics heartRate = (Biometrics) records.values().get(0);
            // The 0 beat is left out. The lowest remaining beat is 65, the sorted 65, 72, 80 have
            // median 72, and the highest is 80.
            assertValue("65", heartRate.getRestingHeartrate());
            assertValue("72", heartRate.getMedianHeartRate());
            assertValue("80", heartRate.getMaxHeartRate());
            // The record came only after at least the 60-second window of virtual time had passed.
            assertTrue(clock.now(TimeUnit.SECONDS) >= 60);
        } finally {
            // Restores the default scheduler handlers even when an assertion fails, so later tests
            // run on real schedulers.
            io.reactivex.plugins.RxJavaPlugins.reset();
        }
    }
}
