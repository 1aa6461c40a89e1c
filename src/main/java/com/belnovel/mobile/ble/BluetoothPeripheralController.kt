package com.belnovel.mobile.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.belnovel.mobile.Session
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.auth.PackageAccess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class is used to run Bluetooth LE operations, pairing and reading, against a peripheral
 * device.
 */
class BluetoothPeripheralController internal constructor(
    internal val session: Session,
    private val scope: CoroutineScope,
    private val bluetoothDispatcher: CoroutineDispatcher) {

    /**
     * The current Bluetooth operation for this instance
     */
    private var bluetoothRequest : Job? = null

    /**
     * Cancels the outstanding Bluetooth operation for this controller, if one exists.
     */
    fun cancel() {
        // This does nothing when no operation has been started.
        bluetoothRequest?.cancel()
    }

    /**
     * Determines if a Bluetooth operation is running for this controller
     *
     * @return Returns `true` if an operation is in progress
     */
    fun operationInProgress() = bluetoothRequest?.isActive ?: false

    /**
     * Attempts to pair the specified [BluetoothPeripheral] instance to the instantiating
     * application.
     *
     * @param peripheral An instance of [BluetoothPeripheral] corresponding to a Belnovel
     * supported device.
     * @param listener The [BluetoothPeripheralControllerListener] which will receive
     * updates to the operation.
     *
     * @return Returns `true` if the pairing operation is successfully started.
     */
    fun pairPeripheral(peripheral : BluetoothPeripheral,
                       listener: BluetoothPeripheralControllerListener?): Boolean {

        // Only one operation runs per controller at a time, so a second request returns false and
        // leaves the running one alone.
        if (operationInProgress()) return false

        // Without a user, the listener is prompted instead and nothing is stored in
        // bluetoothRequest, so operationInProgress stays false.
        if (session.user == null) {
            scope.launch{
                pairPromptForUser(listener, this@BluetoothPeripheralController, peripheral)
            }
            return false
        }

        // The job is stored so that cancel and operationInProgress act on it.
        bluetoothRequest = scope.launch(bluetoothDispatcher) {

            // This runs first in the job so the passive manager is told before any scan is
            // enqueued.
            PassiveBluetoothManager.getInstance().onForegroundOperationStart()

            try {
                // These peripherals are scanned with an additional filter
                val scanPredicate = if(peripheral.peripheralID in arrayOf(21, 22, 36, 40))
                    pairScanPredicate() else null

                val scanResult = enqueue(ScanRequest(peripheral, scanPredicate = scanPredicate))

                // Listener callbacks are always delivered on the main thread, while the scan and
                // pair steps run on bluetoothDispatcher.
                withContext(Dispatchers.Main) {
                    listener?.onPeripheralDiscovered(
                        this@BluetoothPeripheralController, scanResult.peripheral)
                }

                val result = enqueue(
                    PairRequest(scanResult.peripheral, scanResult.device, scanResult.advertisementData)
                )

                // With no listener, records are submitted. Otherwise the listener's return value
                // decides whether they are submitted.
                val submit = withContext(Dispatchers.Main) {
                    listener?.onSuccess(
                        this@BluetoothPeripheralController, peripheral,
                        result.gatheredRecords ?: emptyList()
                    ) ?: true
                }

                // Pairing submits nothing when no records were gathered.
                if (submit && !result.gatheredRecords.isNullOrEmpty())
                    session.submitRecords(result.gatheredRecords)

            } catch (e : BelnovelBluetoothException) {
                withContext(Dispatchers.Main) {
                    listener?.onFail(this@BluetoothPeripheralController, peripheral, e.error)
                }
            }
        }.also {
            // The handler runs however the job ends: success, failure, cancellation, or an
            // exception other than BelnovelBluetoothException.
            it.invokeOnCompletion(
                pairCompletionHandler(listener, this, peripheral)
            )
        }

        return true
    }

    fun readFromPeripheral(peripheral : BluetoothPeripheral,
                           listener: BluetoothPeripheralControllerListener?) : Boolean {

        // Reading requires BLE package access and checks it before anything else; pairing does not
        // check it.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE)

        if (operationInProgress()) return false

        if (session.user == null) {
            scope.launch {
                readPromptForUser(listener, this@BluetoothPeripheralController, peripheral)
            }
            return false
        }

        bluetoothRequest = scope
            .launch(bluetoothDispatcher) {

                PassiveBluetoothManager.getInstance().onForegroundOperationStart()

                try {
                    // These peripherals are scanned with an additional filter
                    val scanPredicate : ((ScanResult?) -> Boolean)? =
                        if(peripheral.peripheralID in arrayOf(21, 22, 36, 40))
                            readScanPredicate() else null


                    val scanResult = enqueue(ScanRequest(peripheral, scanPredicate = scanPredicate))

                    withContext(Dispatchers.Main) {
                        listener?.onPeripheralDiscovered(
                        this@BluetoothPeripheralController,
                        scanResult.peripheral)
                    }

                    val result = enqueue(
                        ReadRequest(
                            scanResult.device,
                            scanResult.peripheral,
                            scanResult.advertisementData
                        )
                    )

                    // As in pairing, a null listener yields true and the listener's answer decides
                    // submission.
                    val submit = withContext(Dispatchers.Main) {
                        listener?.onSuccess(this@BluetoothPeripheralController, peripheral,
                            result.gatheredRecords ?: emptyList())
                    } ?: true

                    // Unlike pairing, this does not check whether the gathered records are empty.
                    if (submit)
                        session.submitRecords(result.gatheredRecords)

                } catch (e : BelnovelBluetoothException) {
                    withContext(Dispatchers.Main) {
                        listener?.onFail(this@BluetoothPeripheralController, peripheral, e.error)
                    }
                }
            }.also {
                it.invokeOnCompletion(
                    readCompletionHandler(listener, this, peripheral)
                )
            }

        return true
    }

    companion object {
        /**
         * A static method which attempts to enable the device's default Bluetooth adapter when it
         * is off or turning off.
         */
        @JvmStatic
        fun enableBluetooth() {
            with((BelnovelMobile.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)
                    as BluetoothManager).adapter) {
                when (state) {
                    // Only an adapter that is off or turning off is enabled; every other state is
                    // left unchanged.
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> enable()
                }
            }
        }

    }

    /**
     * A constructor which allows client applications to specify the [CoroutineScope] which will
     * be used to coordinate the Bluetooth operations, so it can be managed outside of the
     * [BluetoothPeripheralController].
     */
    @JvmOverloads
    constructor(
        scope : CoroutineScope =
            CoroutineScope(SupervisorJob() + BluetoothDispatchers.bluetooth))
            : this(Session.getInstance(), scope, BluetoothDispatchers.bluetooth)
}
