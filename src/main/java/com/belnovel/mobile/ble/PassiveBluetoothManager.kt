package com.belnovel.mobile.ble

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.Session
import com.belnovel.mobile.ble.PeripheralScanHelper.toNative
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the recent peripherals that the user has asked to be read passively whenever they are
 * found advertising, through a background scan, and submits their records to the session. The
 * scan pauses while a foreground operation runs.
 */
class PassiveBluetoothManager private constructor(context: Context) {

    private val backgroundScanner = BackgroundPeripheralScanner(context)
    private val scanner = RxBackgroundPeripheralScanner(rxBleClient, RxBlePeripheralScanner(rxBleClient), backgroundScanner, ConcurrentHashMap())
    private val scope = CoroutineScope(SupervisorJob() + BluetoothDispatchers.bluetooth)
    private var peripherals: Set<BluetoothPeripheral> = emptySet()
    private var foregroundOperations = 0
    private var results: Disposable? = null

    companion object {
        @Volatile
        private var instance: PassiveBluetoothManager? = null

        @JvmStatic
        fun getInstance(): PassiveBluetoothManager = instance ?: synchronized(this) {
            instance ?: PassiveBluetoothManager(BelnovelMobile.getApplicationContext()).also { instance = it }
        }
    }

    /** The peripherals to read passively; null or an empty set stops the passive reading. */
    @Synchronized
    fun setPassivePeripherals(peripherals: Set<BluetoothPeripheral>?) {
        this.peripherals = peripherals.orEmpty()
        restart()
    }

    @Synchronized
    fun onForegroundOperationStart() {
        foregroundOperations++
        restart()
    }

    @Synchronized
    internal fun onForegroundOperationEnd() {
        if (foregroundOperations > 0) foregroundOperations--
        restart()
    }

    internal fun onBackgroundScanResult(intent: Intent) = scanner.onBackgroundScanResult(intent)

    private fun restart() {
        results?.dispose()
        results = null
        backgroundScanner.stopScan()
        val passive = peripherals
        if (passive.isEmpty() || foregroundOperations > 0) return

        results = scanner.backgroundScanResults()
                .mapNotNull { PeripheralScanHelper.mapToPeripheralResult(it, passive) }
                .subscribe({ read(it) }, { BelnovelLog.e(it) })
        scanner.scanInBackground(PeripheralScanHelper.createFilters(passive).map { it.toNative() })
    }

    private fun read(found: PeripheralScanResult) {
        scope.launch {
            try {
                val records = enqueue(ReadRequest(found.device, found.peripheral, CompatScanRecord(found.scanRecord.bytes))).gatheredRecords
                if (!records.isNullOrEmpty()) Session.getInstance().submitRecords(records)
            } catch (e: BelnovelBluetoothException) {
                BelnovelLog.w(e, "Passive reading failed")
            }
        }
    }
}

/** Starts and stops the system's background scan, which hands what it finds to [BackgroundScanReceiver]. */
internal class BackgroundPeripheralScanner(private val context: Context) {

    private val intent: PendingIntent by lazy {
        PendingIntent.getBroadcast(context, 0, Intent(context, BackgroundScanReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    private val scanner get() = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    /** A new scan takes the place of the one running, as the system does for the same pending intent. */
    fun startScan(filters: List<ScanFilter>) {
        stopScan()
        try {
            scanner?.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), intent)
        } catch (e: SecurityException) {
            BelnovelLog.w(e, "No permission to scan in the background")
        }
    }

    fun stopScan() {
        try {
            scanner?.stopScan(intent)
        } catch (e: SecurityException) {
            BelnovelLog.w(e, "No permission to scan in the background")
        }
    }
}

/** The Bluetooth state the background scan waits on. */
internal class RxBlePeripheralScanner(private val client: RxBleClient) {
    fun observeScanState(): Observable<RxBleClient.State> = client.observeStateChanges().startWith(client.state)
}

/** Receives the background scan's results. */
class BackgroundScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PassiveBluetoothManager.getInstance().onBackgroundScanResult(intent)
    }
}
