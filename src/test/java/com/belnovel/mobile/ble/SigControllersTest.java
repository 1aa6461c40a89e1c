/*
 * Runs the standard-service device controllers end to end under Robolectric, against simulated
 * peripherals. Each test declares a SimulatedPeripheral's services and characteristics, then
 * builds a controller from a JSON catalog entry and an RxBleDevice for the same address. It
 * subscribes to prepareRxDevice and waits until the controller has subscribed to the measurement
 * characteristic. It then pushes raw payloads and checks the decoded records. Beside the
 * Observable path, operate and failureOf drive the listener path that handleSuccess and
 * handleThrowable report through. The vendor controller tests reuse the static helpers.
 */
package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.SdkTestHost;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import bledevice.SimulatedPeripheral;
import io.reactivex.observers.TestObserver;

/** Device controllers as the code past the licence check runs them, against simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class SigControllersTest {

    /**
     * The Robolectric application context handed to every SimulatedPeripheral built in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        startBluetooth();
    }

    /**
     * Static so that the vendor controller tests' setUp runs the same preparation before each of
     * their tests.
     */
    static void startBluetooth() throws Exception {
        SdkTestHost.start().close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /**
     * Builds a catalog entry from JSON through the shared Gson instance. The tests list only the
     * fields they need, mostly id, characteristicID and readingTimeout.
     */
    static BluetoothPeripheral peripheral(String json) {
        return GsonUtil.getInstance().fromJson(json, BluetoothPeripheral.class);
    }

    /**
     * Adds a readable standard Device Information service, 180A, with model number 2A24, serial
     * number 2A25 and manufacturer name 2A29, each as US-ASCII bytes. The vendor tests show the
     * model string coming back as a record's source peripheral when the catalog entry names no
     * model.
     */
    static SimulatedPeripheral withDeviceInformation(SimulatedPeripheral device) {
        return device.characteristic("180A", "2A24", PROPERTY_READ, "WS-1".getBytes(StandardCharsets.US_ASCII))
                .characteristic("180A", "2A25", PROPERTY_READ, "SN-0042".getBytes(StandardCharsets.US_ASCII))
                .characteristic("180A", "2A29", PROPERTY_READ, "Acme Scales".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, for the controller's subscription to the
     * characteristic. The assertion after the loop fails the test if the subscription never came.
     * The callers in these tests wait here before they send on that characteristic.
     */
    static void waitFor(SimulatedPeripheral device, String characteristic) throws InterruptedException {
        for (int i = 0; i < 500 && !device.isSubscribed(characteristic); i++) {
            Thread.sleep(10);
        }
        assertTrue(device.isSubscribed(characteristic));
        // The client listens once it has been told that the descriptor was written.
        Thread.sleep(200);
    }

    @Test
    public void sigWeightScaleReadsEachMeasurement() throws Exception {
        // A weight scale whose measurement characteristic 2A9D, under service 181D, indicates,
        // besides the device information service.
        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:01", "WS-1"))
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null);
        BluetoothPeripheral catalogEntry = peripheral("{\"id\":7,\"type\":\"Weight Scale\",\"manufacturer\":\"Acme Scales\","
                + "\"model\":\"WS-1\",\"characteristicID\":\"2A9D\",\"readingServiceID\":\"181D\",\"readingTimeout\":30}");
        // The first payload's flags mark a timestamp after the weight; the second payload carries
        // only flags and a weight. At the standard 0.005 kg resolution, 0x373C = 14140 gives 70.7
        // and 0x36A0 = 13984 gives 69.92.
        List<Record> records = read(scale, new RxBluetoothSIGWeightScaleController(device("AA:BB:CC:00:00:01"), catalogEntry), "2A9D", 2,
                new byte[] {0x02, 0x3C, 0x37, (byte) 0xE9, 0x07, 12, 17, 8, 30, 0}, new byte[] {0x00, (byte) 0xA0, 0x36});

        Weight first = (Weight) records.get(0);
        assertEquals(0, new BigDecimal("70.7").compareTo(first.getWeight()));
        assertEquals("Acme Scales", first.getOriginalSource());
        assertEquals("WS-1", first.getSourcePeripheral());
        // The activity id is checked only for its 64-character length, not for its content.
        assertEquals(64, first.getActivityID().length());
        assertEquals(0, new BigDecimal("69.92").compareTo(((Weight) records.get(1)).getWeight()));
    }

    /** Runs the controller against the device, sends each value on the characteristic and collects the records. */
    static List<Record> read(SimulatedPeripheral device, RxBleController controller, String characteristic, int count, byte[]... values)
            throws Exception {
        // test() subscribes at once, which starts the connection; the TestObserver keeps whatever
        // arrives.
        TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
        waitFor(device, characteristic);
        for (byte[] value : values) {
            device.send(characteristic, value);
        }
        // Waits up to 5000 ms for count records, with a no-op timeout action. If fewer records
        // arrive, the shorter list is returned, and it is the caller's get(i) that fails.
        records.awaitCount(count, () -> { }, 5000);
        // Disposing ends the subscription; the values already collected stay readable afterwards.
        records.dispose();
        return records.values();
    }

    /**
     * Each call asks a newly created RxBleClient for the device at that address.
     */
    public static RxBleDevice device(String address) {
        return RxBleClient.create(RuntimeEnvironment.getApplication()).getBleDevice(address);
    }

    @Test
    public void sigBloodPressureThermometerAndPulseOximeter() throws Exception {
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:02", "BP-1"))
                .characteristic("1810", "2A35", PROPERTY_INDICATE, null);
        // Blood pressure uses little-endian 16-bit fields. 0x007A, 0x004F and, after the mean
        // pressure 0x005A, the pulse 0x0044 give the asserted 122, 79 and 68.
        Biometrics pressure = (Biometrics) read(cuff, new RxBluetoothSIGBloodPressureController(device("AA:BB:CC:00:00:02"),
                        peripheral("{\"id\":8,\"characteristicID\":\"2A35\",\"readingTimeout\":30}")), "2A35", 1,
                new byte[] {0x04, 0x7A, 0x00, 0x4F, 0x00, 0x5A, 0x00, 0x44, 0x00}).get(0);
        assertEquals(0, new BigDecimal("122").compareTo(pressure.getSystolic()));
        assertEquals(0, new BigDecimal("79").compareTo(pressure.getDiastolic()));
        assertEquals(0, new BigDecimal("68").compareTo(pressure.getRestingHeartrate()));

        SimulatedPeripheral thermometer = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:03", "TH-1"))
                .characteristic("1809", "2A1C", PROPERTY_INDICATE, null);
        // The temperature is a 32-bit value. Its low three bytes, 0x00016F = 367, are the
        // mantissa, and its top byte, 0xFF = -1, is the decimal exponent, so the result is 367 ×
        // 10^-1 = 36.7.
        Biometrics temperature = (Biometrics) read(thermometer, new RxBluetoothSIGThermometerController(device("AA:BB:CC:00:00:03"),
                        peripheral("{\"id\":9,\"characteristicID\":\"2A1C\",\"readingTimeout\":30}")), "2A1C", 1,
                new byte[] {0x00, 0x6F, 0x01, 0x00, (byte) 0xFF}).get(0);
        assertEquals(0, new BigDecimal("36.7").compareTo(temperature.getTemperature()));

        SimulatedPeripheral oximeter = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:04", "PO-1"))
                .characteristic("1822", "2A5E", PROPERTY_INDICATE, null);
        // SpO2 is the first 16-bit field after the flags byte: 0x0061 = 97.
        Biometrics spo2 = (Biometrics) read(oximeter, new RxBluetoothSIGPulseOxController(device("AA:BB:CC:00:00:04"),
                        peripheral("{\"id\":10,\"characteristicID\":\"2A5E\",\"readingTimeout\":30}")), "2A5E", 1,
                new byte[] {0x00, 0x61, 0x00, 0x48, 0x00}).get(0);
        assertEquals(0, new BigDecimal("97").compareTo(spo2.getSpo2()));
    }

    @Test
    public void sigGlucoseMeterSendsTheRecordsFromItsAnchor() throws Exception {
        String address = "AA:BB:CC:00:00:05";
        // Seeds the stored anchor with sequence number 4; the controller's request must start from
        // this anchor.
        BLESharedPrefsManager.saveAnchorForDevice(address, 4);
        SimulatedPeripheral meter = withDeviceInformation(new SimulatedPeripheral(context, address, "GM-1"))
                .characteristic("1808", "2A18", PROPERTY_NOTIFY, null)
                .characteristic("1808", "2A52", PROPERTY_INDICATE | PROPERTY_WRITE, null);
        RxBluetoothSIGBloodGlucoseController controller = new RxBluetoothSIGBloodGlucoseController(device(address),
                peripheral("{\"id\":11,\"characteristicID\":\"2A18\",\"readingTimeout\":30}"));

        TestObserver<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).test();
        waitFor(meter, "2A52");
        // Polls about five seconds for the controller's record access request. The request is
        // opcode 1 (report stored records), operator 3 (greater than or equal), filter type 1
        // (sequence number), then 4 as a little-endian value taken from the anchor saved above.
        for (int i = 0; i < 500 && !Arrays.equals(new byte[] {1, 3, 1, 4, 0}, meter.lastWritten()); i++) {
            Thread.sleep(10);
        }
        assertTrue(Arrays.equals(new byte[] {1, 3, 1, 4, 0}, meter.lastWritten()));
        // Readings with sequence numbers 4 and 5. Their concentrations, 0xB06E and 0xB078, hold
        // 110 and 120 in their low twelve bits.
        meter.send("2A18", new byte[] {0x02, 0x04, 0x00, (byte) 0xE9, 0x07, 12, 17, 7, 0, 0, 0x6E, (byte) 0xB0, 0x11});
        meter.send("2A18", new byte[] {0x02, 0x05, 0x00, (byte) 0xE9, 0x07, 12, 17, 8, 0, 0, 0x78, (byte) 0xB0, 0x11});
        // The response on the access point reports the request as done, after which the two
        // records are awaited.
        meter.send("2A52", new byte[] {0x06, 0x00, 0x01, 0x01});
        records.awaitCount(2, () -> { }, 5000);
        records.dispose();

        assertEquals(0, new BigDecimal("110").compareTo(((Diabetes) records.values().get(0)).getBloodGlucose()));
        assertEquals(0, new BigDecimal("120").compareTo(((Diabetes) records.values().get(1)).getBloodGlucose()));
        // The anchor ends at 5, the sequence number of the last reading received.
        assertEquals(5, BLESharedPrefsManager.getAnchorForDevice(address));
    }

    @Test
    public void andScaleScalesItsRawWeightByATenth() throws Exception {
        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:08", "A&D UC-352"))
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null);
        // The raw weight bytes 0x02D5 make 725. 72.5 lb × 0.45359237 is 32.8854…, so the
        // comparison below rounds HALF_UP to scale 3 to match 32.885.
        Weight weight = (Weight) read(scale, new ADScaleReadingController(device("AA:BB:CC:00:00:08"),
                        peripheral("{\"id\":13,\"characteristicID\":\"2A9D\",\"readingTimeout\":30}")), "2A9D", 1,
                new byte[] {0x03, (byte) 0xD5, 0x02, (byte) 0xE9, 0x07, 12, 17, 7, 15, 0}).get(0);
        // 725 in pounds is 72.5 lb.
        assertEquals(0, new BigDecimal("32.885").compareTo(weight.getWeight().setScale(3, java.math.RoundingMode.HALF_UP)));
    }

    @Test
    public void sigPairingReadsTheDeviceAndWritesItsClock() throws Exception {
        String address = "AA:BB:CC:00:00:09";
        // The current time characteristic 2A2B starts as ten zero bytes, so a year found in it
        // later can only come from the controller's write.
        SimulatedPeripheral cuff = withDeviceInformation(new SimulatedPeripheral(context, address, "BP-2"))
                .characteristic("1810", "2A35", PROPERTY_INDICATE, null)
                .characteristic("1805", "2A2B", PROPERTY_READ | PROPERTY_WRITE, new byte[10]);
        RxBluetoothSIGPairingController controller = new RxBluetoothSIGPairingController(device(address),
                peripheral("{\"id\":8,\"characteristicID\":\"2A35\",\"readingTimeout\":30}"));

        // toList().blockingGet() blocks until the pairing completes; pairing emits no records.
        List<Record> records = controller.prepareRxDevice(controller.bluetoothDevice).toList().blockingGet();

        assertTrue(records.isEmpty());
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        byte[] clock = cuff.value("2A2B");
        // The year is the first two bytes of the written clock, little endian.
        assertEquals(year, (clock[0] & 0xFF) | (clock[1] & 0xFF) << 8);
    }

    @Test
    public void aDeviceThatSendsNothingTimesOutAsAReadingTimeout() throws Exception {
        // A thermometer with no device information, and the test never sends a payload. Nothing
        // can arrive before the readingTimeout of 1 given below.
        new SimulatedPeripheral(context, "AA:BB:CC:00:00:07", "TH-2").characteristic("1809", "2A1C", PROPERTY_INDICATE, null);
        RxBluetoothSIGThermometerController controller = new RxBluetoothSIGThermometerController(device("AA:BB:CC:00:00:07"),
                peripheral("{\"id\":9,\"characteristicID\":\"2A1C\",\"readingTimeout\":1}"));
        // failureOf goes through the listener, so the timeout must reach onFail as a
        // ReadingTimeout error.
        assertEquals(BluetoothError.ReadingTimeout, failureOf(controller).getError());
    }

    @Test
    public void aDeviceThatDisconnectsAfterItsMeasurementsEndsTheReadingWithThem() throws Exception {
        SimulatedPeripheral scale = withDeviceInformation(new SimulatedPeripheral(context, "AA:BB:CC:00:00:0A", "WS-2"))
                .characteristic("181D", "2A9D", PROPERTY_INDICATE, null);
        RxBluetoothSIGWeightScaleController controller = new RxBluetoothSIGWeightScaleController(device("AA:BB:CC:00:00:0A"),
                peripheral("{\"id\":1,\"characteristicID\":\"2A9D\",\"readingTimeout\":30}"));

        // Started through operate, so the result is what the listener receives, not what the
        // Observable emits.
        java.util.concurrent.CompletableFuture<List<Record>> outcome = operate(controller);
        waitFor(scale, "2A9D");
        // At 0.005 kg per unit, 0x38A4 = 14500 gives the 72.5 asserted below.
        scale.send("2A9D", new byte[] {0x02, (byte) 0xA4, 0x38, (byte) 0xE8, 0x07, 3, 5, 7, 8, 9});
        scale.send("2A9D", new byte[] {0x01, (byte) 0x80, 0x3E});
        // Gives the second indication time to reach the controller before the link drops.
        Thread.sleep(200);
        // The disconnection after the measurements must end the operation with the records already
        // read, not with an error.
        scale.disconnect();

        // Waits up to ten seconds for the listener; a reported failure would surface here as an
        // ExecutionException.
        List<Record> records = outcome.get(10, TimeUnit.SECONDS);
        assertEquals(2, records.size());
        assertEquals(0, new BigDecimal("72.5").compareTo(((Weight) records.get(0)).getWeight()));
    }

    @Test
    public void aThrottledScanIsAScanThatCouldNotStart() {
        // toBluetoothException is static, so the throttled scan error is mapped without any device
        // or controller.
        assertEquals(BluetoothError.ConnectionFailure, BluetoothController.toBluetoothException(
                new com.polidea.rxandroidble2.exceptions.BleScanException(
                        com.polidea.rxandroidble2.exceptions.BleScanException.UNDOCUMENTED_SCAN_THROTTLE, new java.util.Date())).getError());
    }

    /** Runs the controller as performOperation does once the licence check has passed: the records or the failure its listener is told of. */
    static java.util.concurrent.CompletableFuture<List<Record>> operate(RxBleController controller) {
        // Completed by whichever listener callback runs first; a CompletableFuture ignores any
        // later completion.
        java.util.concurrent.CompletableFuture<List<Record>> outcome = new java.util.concurrent.CompletableFuture<>();
        // Replaces the controller's listener, so that handleSuccess and handleThrowable report
        // into the future.
        controller.bluetoothOperationListener = new BluetoothOperationListener() {
            public void onSuccess(BluetoothOperationDriver driver, List<Record> records) {
                outcome.complete(records);
            }

            public void onFail(BluetoothOperationDriver driver, BelnovelBluetoothException error) {
                outcome.completeExceptionally(error);
            }
        };
        // Retries the connection through RetryWithDelay with the controller's own retry count and
        // 10 as the second argument. toList gathers every record into one list for handleSuccess,
        // and a final error goes to handleThrowable.
        controller.prepareRxDevice(controller.bluetoothDevice).retryWhen(new RetryWithDelay(controller.numberOfGattConnectRetriesAllowed, 10))
                .toList().subscribe(list -> controller.handleSuccess(controller.getBluetoothPeripheral(), list), controller::handleThrowable);
        // Returned before the operation ends; callers block on get with a timeout.
        return outcome;
    }

    static BelnovelBluetoothException failureOf(RxBleController controller) throws Exception {
        try {
            // Waits ten seconds; a TimeoutException here propagates and fails the test.
            operate(controller).get(10, TimeUnit.SECONDS);
            // Reached only if the operation succeeded, which a test expecting a failure must
            // reject.
            throw new AssertionError("the operation succeeded");
        } catch (java.util.concurrent.ExecutionException failure) {
            // The listener's error is the ExecutionException's cause. onFail's signature takes a
            // BelnovelBluetoothException, so the cast holds for failures passed through the
            // listener.
            return (BelnovelBluetoothException) failure.getCause();
        }
    }
}
