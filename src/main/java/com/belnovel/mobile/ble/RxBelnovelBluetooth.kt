/*
 * Runs every scan, pair and read against a shared RxBleClient, one at a time behind a single
 * Mutex, and turns Rx streams and listener callbacks into suspend calls. A ScanRequest yields the
 * RxBleDevice and advertisement that PairRequest and ReadRequest then take. Those two build a
 * controller from the peripheral ID in createController, bond with the OS first when the
 * peripheral requires it, and suspend until the controller reports records or fails. The client is
 * cached per application context, and creating it installs errorHandler as RxJava's global error
 * handler. Completion handlers resume passive scanning and report cancels and errors to the
 * listener on the main thread.
 */
package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanSettings
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.record.Record
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Global RxJava error handler, installed each time a client is created; it only logs. The cause is
 * checked first, so an UndeliverableException whose cause is a BleDisconnectedException is logged
 * as a disconnection at debug level, not as undeliverable.
 */
internal val errorHandler = Consumer<Throwable> { e ->
    when {
        e.cause is BleDisconnectedException -> {
            BelnovelLog.d("An unexpected device disconnection occurred: " +
                    (e.cause as BleDisconnectedException).message)
        }
        e is UndeliverableException -> {
            BelnovelLog.d("An error was not deliverable: " + e.message)
            BelnovelLog.e(e)
        }
        e is CompositeException -> {
            e.exceptions.forEach { e1 -> BelnovelLog.e(e1, "Uncaught error.") }
        }
        else -> {
            BelnovelLog.w(e, "Uncaught error.")
        }
    }
}

/**
 * Suspends until the bond stream from createRxBond succeeds, and resumes with its error otherwise.
 * Cancelling the coroutine disposes the subscription so the bond stream is not left running.
 */
private suspend fun BluetoothDevice.pairWithOS(context: Context, maxRetryCount: Long = 1) = suspendCancellableCoroutine<Unit> {
    val subscription = createRxBond(context, maxRetryCount)
            .subscribe({
                it.resume(Unit)
            }, { err ->
                    it.resumeWithException(err)
            })

    it.invokeOnCancellation {
        if (!subscription.isDisposed) {
            subscription.dispose()
        }
    }
}

/**
 * Bridges a listener-based driver into a suspend call. onSuccess resumes with a copy of the
 * records and onFail with its exception, while cancelling the coroutine calls cancelOperation. A
 * throw from performOperation itself becomes a CommunicationFailure with the original as its
 * cause.
 */
internal suspend fun BluetoothOperationDriver.suspend(): List<Record> {
    return suspendCancellableCoroutine {
        val listener = object : BluetoothOperationListener {
            override fun onFail(bluetoothController: BluetoothOperationDriver, exception: BelnovelBluetoothException) {
                it.resumeWithException(exception)
            }

            override fun onSuccess(bluetoothController: BluetoothOperationDriver, records: List<Record>) {
                it.resume(records.toList())
            }
        }

        it.invokeOnCancellation { cancelOperation() }

        try {
            performOperation(listener)
        } catch (e : Throwable) {
            it.resumeWithException(BelnovelBluetoothException(BluetoothError.CommunicationFailure, cause = e))
        }
    }
}

/** The dispatcher the Bluetooth operations run on, one at a time. */
object BluetoothDispatchers {
    /**
     * Backed by a single-thread executor, so coroutines dispatched here never run in parallel with
     * each other.
     */
    @JvmStatic
    val bluetooth: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
}

/** What the scan predicates are given: a device the scan found. */
internal typealias ScanResult = com.polidea.rxandroidble2.scan.ScanResult

/**
 * Holds the last client together with the context it was made from; it is read and written only in
 * the synchronized getter below.
 */
private var client: Pair<Context, RxBleClient>? = null

/** The one client of the application's context. */
internal val rxBleClient: RxBleClient
    /**
     * Synchronized so two threads cannot both create a client. The cached client is reused only if
     * it was built from the same context object (identity, not equality); otherwise a new client
     * replaces it and the global error handler is set again.
     */
    @Synchronized get() {
        val context = BelnovelMobile.getApplicationContext()
        return client?.takeIf { it.first === context }?.second ?: RxBleClient.create(context).also {
            RxJavaPlugins.setErrorHandler(errorHandler)
            client = context to it
        }
    }

/** Scans for the peripheral; the scan predicate, if any, must accept the device too. */
internal class ScanRequest(val peripheral: BluetoothPeripheral, val scanPredicate: ((ScanResult?) -> Boolean)? = null)

/**
 * A found device with its peripheral, and the advertisement wrapped from the scan record's raw
 * bytes.
 */
internal class ScanRequestResult(val peripheral: BluetoothPeripheral, val device: RxBleDevice, val advertisementData: CompatScanRecord)

/**
 * advertisementData may be null; createController needs it only when pairing peripheral ID 23.
 */
internal class PairRequest(val peripheral: BluetoothPeripheral, val device: RxBleDevice, val advertisementData: CompatScanRecord?)

internal class ReadRequest(val device: RxBleDevice, val peripheral: BluetoothPeripheral, val advertisementData: CompatScanRecord?)

internal class OperationResult(val gatheredRecords: List<Record>?)

/** One Bluetooth operation at a time, in the order they are asked for. */
private val operations = Mutex()

/** The first advertising device that matches the peripheral, within its connection timeout (seconds). */
internal suspend fun enqueue(request: ScanRequest): ScanRequestResult = operations.withLock {
    /**
     * The lock is held for the whole scan, so a pair or read waits until this scan ends or fails.
     */
    val peripherals = listOf(request.peripheral)
    try {
        // The first result that passes the filters, the optional predicate (null accepts all) and
        // the peripheral mapping ends the scan. The timeout sits after firstOrError, so it bounds
        // the whole wait: a connectionTimeoutInterval of 10 gives 10 seconds, and null gives 30.
        rxBleClient.scanBleDevices(ScanSettings.Builder().build(), *PeripheralScanHelper.createFilters(peripherals).toTypedArray())
                .filter { request.scanPredicate?.invoke(it) ?: true }
                .mapNotNull { PeripheralScanHelper.mapToPeripheralResult(it, peripherals) }
                .firstOrError()
                .timeout((request.peripheral.connectionTimeoutInterval ?: 30).toLong(), TimeUnit.SECONDS)
                .map { ScanRequestResult(it.peripheral, it.device, CompatScanRecord(it.scanRecord.bytes)) }
                .await()
    } catch (e: TimeoutException) {
        // The Rx timeout becomes ConnectionTimeout, while scan failures are translated by
        // BluetoothController.
        throw BelnovelBluetoothException(BluetoothError.ConnectionTimeout, cause = e)
    } catch (e: BleScanException) {
        throw BluetoothController.toBluetoothException(e)
    }
}

internal suspend fun enqueue(request: PairRequest): OperationResult = operations.withLock {
    // The controller is built before any OS pairing, so a peripheral with no pair controller fails
    // with PairingFailure without bonding.
    val controller = createController(request.peripheral, BluetoothController.ControllerMode.PAIR, request.device, request.advertisementData)
            ?: throw BelnovelBluetoothException(BluetoothError.PairingFailure, "No pairing for peripheral ${request.peripheral.peripheralID}")
    if (request.peripheral.requiresOSPairing) {
        try {
            request.device.bluetoothDevice.pairWithOS(BelnovelMobile.getApplicationContext())
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown unchanged so it is not reported as a pairing
            // failure; any other bonding error becomes PairingFailure.
            if (e is CancellationException) throw e
            throw BelnovelBluetoothException(BluetoothError.PairingFailure, cause = e)
        }
    }
    // The controller's pairing runs while the lock is still held.
    OperationResult(controller.suspend())
}

internal suspend fun enqueue(request: ReadRequest): OperationResult = operations.withLock {
    // An ID that createController does not handle gives null, which surfaces here as NoReading.
    val controller = createController(request.peripheral, BluetoothController.ControllerMode.READ, request.device, request.advertisementData)
            ?: throw BelnovelBluetoothException(BluetoothError.NoReading, "No reading for peripheral ${request.peripheral.peripheralID}")
    OperationResult(controller.suspend())
}

/** The device controller of the peripheral's family for the mode, or null when the family has none. */
internal fun createController(peripheral: BluetoothPeripheral, mode: BluetoothController.ControllerMode, device: RxBleDevice,
                              advertisementData: CompatScanRecord?): RxBleController? {
    // The context is passed only to the ID 15 controllers.
    val context = BelnovelMobile.getApplicationContext()
    val pair = mode == BluetoothController.ControllerMode.PAIR
    // IDs not listed here, such as 16, 17 or 24, return null. So do IDs 10 to 13 in pair mode,
    // which makes enqueue(PairRequest) throw PairingFailure.
    return when (peripheral.peripheralID) {
        1 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxBluetoothSIGWeightScaleController(device, peripheral)
        2 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxBluetoothSIGBloodPressureController(device, peripheral)
        3 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxBluetoothSIGBloodGlucoseController(device, peripheral)
        4 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxBluetoothSIGPulseOxController(device, peripheral)
        5 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxBluetoothSIGThermometerController(device, peripheral)
        6 -> if (pair) RxBluetoothSIGPairingController(device, peripheral) else RxHeartRateReadingController(device, peripheral)
        7 -> if (pair) ADPairingController(device, peripheral) else ADScaleReadingController(device, peripheral)
        // IDs 8 and 9 use one controller class for both modes, taking the mode and a parser
        // instead.
        8 -> RxBleOmronController(device, peripheral, mode, BloodPressureParser(peripheral))
        9 -> RxBleOmronController(device, peripheral, mode, WeightParser(peripheral))
        10 -> if (pair) null else PyleBPReadingController(device, peripheral)
        11 -> if (pair) null else PyleScaleReadingController(device, peripheral)
        12 -> if (pair) null else ChoiceMMedScaleReadingController(device, peripheral)
        13 -> if (pair) null else ChoiceMmedSPO2ReadingController(device, peripheral)
        14 -> if (pair) RxBeurerScalePairingController(device, peripheral) else RxBeurerScaleReadingController(device, peripheral)
        15 -> if (pair) RxBleAgamatrixScanningController(context, device, peripheral) else RxBleAgamatrixReadingController(context, device, peripheral)
        18 -> if (pair) RxReliOnGlucosePairingController(device, peripheral) else RxReliOnGlucoseReadingController(device, peripheral)
        19 -> if (pair) RocheRxAccuCheckScanningController(device, peripheral) else RxBluetoothSIGBloodGlucoseController(device, peripheral)
        20 -> if (pair) TrueMetrixPairingController(device, peripheral) else RxBluetoothSIGBloodGlucoseController(device, peripheral)
        21 -> if (pair) RxBleWelchAllynPairingController(device, peripheral) else RxBleWelchAllynScaleReadingController(device, peripheral)
        22 -> if (pair) RxBleWelchAllynPairingController(device, peripheral) else ZewaScaleReadingController(device, peripheral)
        // Pairing ID 23 needs the advertisement; without one the result is null and pairing fails.
        23 -> if (pair) advertisementData?.let { Zewa21300V2ScalePairingController(device, peripheral, it) } else Zewa21300V2ScaleReadingController(device, peripheral)
        // IDs 36 and 40 share the same pair and read controllers.
        36, 40 -> if (pair) RxBleWelchAllynPairingController(device, peripheral) else RxBleWelchAllynBPReadingController(device, peripheral)
        else -> null
    }
}

/** The Welch Allyn protocol's devices advertise a name beginning with "1" while they wait to be paired. */
private fun advertisesPairing(result: ScanResult?) = result?.bleDevice?.name?.startsWith("1") == true

/**
 * Accepts only devices whose name starts with "1"; a null result or a null name is rejected.
 */
internal fun pairScanPredicate(): (ScanResult?) -> Boolean = { advertisesPairing(it) }

/**
 * The opposite for named devices, but it also accepts a device with a null name. For example, "1A"
 * is for pairing, "A" and a nameless device are for reading, and a null result is for neither.
 */
internal fun readScanPredicate(): (ScanResult?) -> Boolean = { it != null && !advertisesPairing(it) }

/** An operation needs a user: without one the listener is told so. */
private suspend fun promptForUser(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                                  peripheral: BluetoothPeripheral) = withContext(Dispatchers.Main) {
    // Always reports NoUser on the main thread; with a null listener nothing happens.
    listener?.onFail(controller, peripheral, BluetoothError.NoUser)
}

/**
 * The pair and read variants both just forward to promptForUser.
 */
internal suspend fun pairPromptForUser(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                                       peripheral: BluetoothPeripheral) = promptForUser(listener, controller, peripheral)

internal suspend fun readPromptForUser(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                                       peripheral: BluetoothPeripheral) = promptForUser(listener, controller, peripheral)

/**
 * Ends the operation: passive scanning goes on, and a cancel or an error that the operation did not
 * report itself reaches the listener on the main thread.
 */
private fun completionHandler(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                              peripheral: BluetoothPeripheral): CompletionHandler = { cause ->
    PassiveBluetoothManager.getInstance().onForegroundOperationEnd()
    val error = when (cause) {
        // Normal completion reports nothing. A cancel becomes Cancelled, and any other cause is
        // mapped by BluetoothController.
        null -> null
        is CancellationException -> BluetoothError.Cancelled
        else -> BluetoothController.toBluetoothException(cause).error
    }
    if (error != null && listener != null) {
        // Posted to the main looper because the handler may run on whichever thread completes the
        // job.
        Handler(Looper.getMainLooper()).post { listener.onFail(controller, peripheral, error) }
    }
}

/**
 * The pair and read completion handlers are the same handler.
 */
internal fun pairCompletionHandler(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                                   peripheral: BluetoothPeripheral) = completionHandler(listener, controller, peripheral)

internal fun readCompletionHandler(listener: BluetoothPeripheralControllerListener?, controller: BluetoothPeripheralController,
                                   peripheral: BluetoothPeripheral) = completionHandler(listener, controller, peripheral)
