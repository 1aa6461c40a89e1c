/*
 * Exercises the SDK's Bluetooth side under Robolectric with simulated peripherals. pairPeripheral,
 * readFromPeripheral and getSupportedPeripherals are checked up to their licence refusal. The work
 * beyond that point is driven by calling enqueue and createController directly and subscribing to
 * the controller's device stream. Other tests cover the one-operation rule, cancel, scan timeout
 * and the passive manager's background scan. setUp starts simulated Bluetooth and a session, loads
 * the catalog, clears the passive singleton and replaces the main dispatcher, which tearDown
 * resets.
 */
package com.belnovel.mobile.ble

import android.os.Looper
import bledevice.SimulatedPeripheral
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothManager
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.SdkTestHost
import com.belnovel.mobile.Session
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Record
import android.os.Handler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.math.BigDecimal

/** The scan, pair and read requests, the catalog and passive reading, from where the licence check has passed. */
@RunWith(RobolectricTestRunner::class)
class BluetoothOperationsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SigControllersTest.startBluetooth()
        Session.getInstance().startSession(SdkTestHost.USER)
        BluetoothPeripheral.loadPeripherals()
        // A new application each test: the passive manager of the last one is gone with it.
        ReflectionHelpers.setStaticField(PassiveBluetoothManager::class.java, "instance", null)
        // And its main looper: the coroutines' main dispatcher would stay on the first test's.
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * Read from a private static field because the public getter refuses without a licence, as the
     * first test checks.
     */
    private fun catalog(): List<BluetoothPeripheral> = ReflectionHelpers.getStaticField(BluetoothPeripheral::class.java, "peripherals")

    /**
     * first throws NoSuchElementException when no entry has that id.
     */
    private fun entry(id: Int) = catalog().first { it.peripheralID == id }

    /** What a listener is told, in order, once the main thread has run. */
    private class Recorder : BluetoothPeripheralControllerListener {
        val events = mutableListOf<String>()
        override fun onPeripheralDiscovered(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral) {
            events += "discovered ${peripheral.peripheralID}"
        }

        override fun onSuccess(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral, records: List<Record>): Boolean {
            events += "success ${records.size}"
            return true
        }

        override fun onFail(controller: BluetoothPeripheralController, peripheral: BluetoothPeripheral, error: BluetoothError) {
            events += "fail $error"
        }

        /**
         * Polls up to 500 times, running the main looper and sleeping 20 ms. It returns whatever
         * has arrived even when that is fewer than count, so the caller's equality check shows the
         * events seen.
         */
        fun await(count: Int): List<String> {
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (events.size >= count) break
                Thread.sleep(20)
            }
            return events
        }
    }

    @Test
    fun theCatalogListsTheEnabledPeripheralsOfEachType() {
        val peripherals = catalog()
        assertTrue(peripherals.none { it.peripheralID == 99 })
        // drop(1) skips the first type in declaration order; each remaining type needs at least
        // one catalog entry.
        for (type in Peripheral.PeripheralType.values().drop(1)) {
            assertTrue("$type", peripherals.any { it.type == type })
        }
        // A reloaded catalog holds the same peripherals, in a set as in a list.
        val first = peripherals.toSet()
        BluetoothPeripheral.loadPeripherals()
        assertEquals(first, catalog().toSet())
        // Entry 36 is the one that the simulated cuff in the pairing test matches by its
        // advertised name.
        assertEquals("Welch Allyn", entry(36).manufacturer)
        assertTrue(entry(36).matchesRegexPattern("1BP100"))
        try {
            BluetoothPeripheral.getSupportedPeripherals()
            throw AssertionError("the catalog is licensed")
        } catch (expected: PackageAccessException) {
        }
    }

    @Test
    fun pairingScansForTheDeviceInPairingModeAndRunsItsFamilysPairing() {
        val address = "AA:BB:CC:00:02:01"
        // The cuff answers a write on 8A81 whose first byte is 0x21 with two indications on 8A82;
        // other writes get no answer.
        val cuff = SigControllersTest.withDeviceInformation(SimulatedPeripheral(context, address, "1BP100"))
            .characteristic("7809", "8A82", PROPERTY_INDICATE, null)
            .characteristic("7809", "8A81", PROPERTY_WRITE, null)
            .characteristic("7809", "8A91", PROPERTY_INDICATE, null)
        cuff.whenWritten("8A81") { if (it[0] == 0x21.toByte()) {
            cuff.send("8A82", byteArrayOf(0xA0.toByte(), 1, 2, 3, 4))
            cuff.send("8A82", byteArrayOf(0xA1.toByte(), 5, 6, 7, 8))
        } }
        cuff.advertise("7809", null)
        val peripheral = entry(36)

        // The controller scans, tells of the device and hands it to the pairing, whose device operation is licensed.
        val listener = Recorder()
        // true means the request was accepted. The outcome arrives afterwards through the
        // listener, with the failure after the discovery.
        assertTrue(BluetoothPeripheralController().pairPeripheral(peripheral, listener))
        assertEquals(listOf("discovered 36", "fail ${BluetoothError.CommunicationFailure}"), listener.await(2))

        // Past the licence check the family's pairing completes and leaves the device's password.
        val found = runBlocking { enqueue(ScanRequest(peripheral, pairScanPredicate())) }
        val pairing = createController(found.peripheral, BluetoothController.ControllerMode.PAIR, found.device, found.advertisementData)!!
        assertTrue(pairing is RxBleWelchAllynPairingController)
        // test() subscribes to the device stream, and awaitDone waits up to ten seconds for the
        // stream to finish, which must be without error.
        pairing.prepareRxDevice(pairing.bluetoothDevice).test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS).assertComplete()
        // The password stored in session data for this peripheral and address has four bytes.
        assertEquals(4, WelchAllynHelper.getPasswordFromSessionData(peripheral, address)!!.size)
    }

    @Test
    fun pairingFailsWhenTheSystemRefusesToBond() {
        // The generic meter asks for the system's bond, which sends no broadcast when refused.
        val error = runBlocking {
            // The timeout bounds the wait for the bond outcome, and runCatching turns the failure
            // into a value to check.
            withTimeout(5000) { runCatching { enqueue(PairRequest(entry(3), SigControllersTest.device("AA:BB:CC:00:02:03"), null)) } }
        }.exceptionOrNull()
        assertEquals(BluetoothError.PairingFailure, (error as BelnovelBluetoothException).error)
    }

    @Test
    fun readingFindsTheDeviceAndReadsItThroughItsFamilysController() {
        val address = "AA:BB:CC:00:02:02"
        val cuff = SigControllersTest.withDeviceInformation(SimulatedPeripheral(context, address, "BP Monitor"))
            .characteristic("1810", "2A35", PROPERTY_INDICATE, null)
            .advertise("1810", null)
        val peripheral = entry(2)
        try {
            BluetoothPeripheralController().readFromPeripheral(peripheral, Recorder())
            throw AssertionError("reading is licensed")
        } catch (expected: PackageAccessException) {
        }

        // Scanning for the same entry finds the simulated monitor at its address.
        val found = runBlocking { enqueue(ScanRequest(peripheral)) }
        assertEquals(address, found.device.macAddress)
        val reading = createController(found.peripheral, BluetoothController.ControllerMode.READ, found.device, found.advertisementData)!!
        val records = reading.prepareRxDevice(reading.bluetoothDevice).test()
        SigControllersTest.waitFor(cuff, "2A35")
        cuff.send("2A35", byteArrayOf(0x04, 0x7A, 0x00, 0x4F, 0x00, 0x5A, 0x00, 0x44, 0x00))
        // awaitCount(1) waits for the record parsed from that indication before its systolic value
        // is compared.
        records.awaitCount(1)
        assertEquals(0, BigDecimal("122").compareTo((records.values()[0] as Biometrics).systolic))
        // For entries 1 to 6, read mode yields the generic reading controller, with the same found
        // device standing in for each.
        for (id in listOf(1, 2, 3, 4, 5, 6)) {
            assertTrue(createController(entry(id), BluetoothController.ControllerMode.READ, found.device, null) is RxBleReadingController)
        }
    }

    @Test
    fun aPeripheralThatNeverAdvertisesTimesOutAndCancelStopsTheScan() {
        val controller = BluetoothPeripheralController()
        val listener = Recorder()
        assertTrue(controller.pairPeripheral(entry(5), listener))
        // A second pair on the same controller is refused while the first still runs.
        assertFalse("one operation at a time", controller.pairPeripheral(entry(5), Recorder()))
        assertTrue(controller.operationInProgress())
        // Cancelling ends the running scan and reports Cancelled to the first listener.
        controller.cancel()
        assertEquals(listOf("fail ${BluetoothError.Cancelled}"), listener.await(1))

        // Built from JSON with connectionTimeout 1; no simulated device advertises for it, so the
        // scan ends with ConnectionTimeout.
        val silent = SigControllersTest.peripheral("{\"id\":5,\"type\":\"Thermometer\",\"broadcastingName\":\"Thermo\","
                + "\"broadcastingServiceID\":\"1809\",\"characteristicID\":\"2A1C\",\"connectionTimeout\":1}")
        val timedOut = Recorder()
        assertTrue(BluetoothPeripheralController().pairPeripheral(silent, timedOut))
        assertEquals(listOf("fail ${BluetoothError.ConnectionTimeout}"), timedOut.await(1))
    }

    @Test
    fun passiveReadingScansInTheBackgroundForTheRecentPeripheralsUntilStopped() {
        // The shadow of the system LE scanner shows which scans are running.
        val scanner = shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
        val passive = PassiveBluetoothManager.getInstance()
        passive.setPassivePeripherals(setOf(entry(2)))
        assertEquals(1, scanner.activeScans.size)
        // The background scan is started with a PendingIntent, so its results arrive as intents
        // rather than through a scan callback.
        assertTrue(scanner.activeScans[0].pendingIntent() != null)

        // The passive scan stops while a foreground operation runs and starts again when it ends.
        passive.onForegroundOperationStart()
        assertTrue("paused while a foreground operation runs", scanner.activeScans.isEmpty())
        passive.onForegroundOperationEnd()
        assertEquals(1, scanner.activeScans.size)

        // A null set stops passive scanning.
        passive.setPassivePeripherals(null)
        assertTrue(scanner.activeScans.isEmpty())
    }
}
