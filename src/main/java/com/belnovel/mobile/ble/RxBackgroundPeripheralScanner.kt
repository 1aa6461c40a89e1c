/*
 * Turns background-scan intents into a stream of scan results, restarting the scan whenever new
 * filters arrive. scanInBackground stores the latest filter list in a replaying relay, and each
 * subscriber to backgroundScanResults switches to a chain for that list. The chain waits until the
 * scan state is past BLUETOOTH_NOT_ENABLED, starts the background scan once, and then forwards the
 * results that onBackgroundScanResult pushes in. Each emitted result records its device's
 * timestamp in the shared lastScanTimes map.
 */
package com.belnovel.mobile.ble

import android.bluetooth.le.ScanFilter
import android.content.Intent

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleClient.State.BLUETOOTH_NOT_ENABLED
import com.polidea.rxandroidble2.scan.ScanResult

import io.reactivex.Observable

/**
 * Centralize all interaction and handling of starting a background scan and receiving
 * scan results into a log construct that is consumable by standard rxscanning wrappers
 */
internal class RxBackgroundPeripheralScanner(
        private val rxBleClient: RxBleClient,
        private val peripheralScanner: RxBlePeripheralScanner,
        private val backgroundPeripheralScanner: BackgroundPeripheralScanner,
        private val lastScanTimes: MutableMap<String, Long>
) {

    /**
     * Results are pushed here from intents; emissions before the scan chain subscribes are lost.
     */
    private val scanResultPublishRelay: PublishRelay<ScanResult> = PublishRelay.create()
    /**
     * Replays the latest filters, so scanInBackground may be called before or after subscribing.
     */
    private val scanFilterRelay = BehaviorRelay.create<List<ScanFilter>>()

    /**
     * switchMap drops the previous chain when new filters arrive, and take(1) starts each scan
     * only once per filter list.
     */
    fun backgroundScanResults(): Observable<ScanResult> = scanFilterRelay.switchMap { filters ->
        peripheralScanner.observeScanState()
                .filter { it > BLUETOOTH_NOT_ENABLED }
                .take(1)
                .doOnNext {
                    backgroundPeripheralScanner.startScan(filters)
                }.flatMap { scanResultPublishRelay }
    }.doOnNext { result -> lastScanTimes[result.bleDevice.macAddress] = result.timestampNanos }

    /**
     * Decodes every result carried by a delivered scan intent and hands each one to active
     * subscribers.
     */
    fun onBackgroundScanResult(intent: Intent) {
        rxBleClient.backgroundScanner.onScanResultReceived(intent).forEach {
            scanResultPublishRelay.accept(it)
        }
    }

    /**
     * Triggers a new scan and unsubscribes the chain for the previous filters.
     */
    fun scanInBackground(filters: List<ScanFilter>) {
        scanFilterRelay.accept(filters)
    }
}
