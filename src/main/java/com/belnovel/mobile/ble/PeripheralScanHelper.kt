package com.belnovel.mobile.ble

import android.os.ParcelUuid
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.belnovel.common.BelnovelLog
import java.util.concurrent.TimeUnit

internal object PeripheralScanHelper {

    @JvmStatic
    fun createFilters(peripherals : Collection<BluetoothPeripheral>): List<ScanFilter> {
        // Sized for exactly one filter per peripheral.
        val builders = ArrayList<ScanFilter>(peripherals.count())

        for (peripheral in peripherals) {
            BelnovelLog.d("Creating Filter for peripheral ${peripheral.peripheralID}. Service UUID: ${peripheral.broadcastingServiceUUID}")

            val builder = peripheral.toScanFilterBuilder()
            builders.add(builder.build())
        }

        return builders
    }

    /**
     * A peripheral is considered matching if it meets two requirements
     * 1. It must contain the peripheral's broadcastingServiceUUID in its SERVICE UUIDS
     * 2. It must have the scan record name or the device name match the peripheral's regex pattern
     *
     * In addition, we sort the peripherals before filtering so that we can consistently match
     * in the case several peripherals match the same scan result.
     */
    @JvmStatic
    fun mapToPeripheralResult(scanResult: ScanResult, peripherals : Collection<BluetoothPeripheral>) : PeripheralScanResult? {
        // get an ordered collection
        var definedPeripherals = peripherals.sorted()

        // filter keeps the sorted order, so when several peripherals match, the first in sort
        // order wins at the return.
        var matchedPeripherals = definedPeripherals.filter { peripheral ->

            val regexMatchesScanRecordName = peripheral.matchesRegexPattern(scanResult.scanRecord.deviceName)
            val regexMatchesDeviceName = peripheral.matchesRegexPattern(scanResult.bleDevice.name)

            // Service UUIDs are only checked once a name matches. The check is a case-insensitive
            // substring test on the UUID's string form, so a short id such as "180d" matches
            // inside a full 128-bit UUID.
            val serviceUUIDMatches =
                    if (regexMatchesScanRecordName || regexMatchesDeviceName) {
                        // A scan record with no service UUIDs never matches.
                        scanResult.scanRecord.serviceUuids.orEmpty()
                                .any { parcelUuid -> parcelUuid.toString().contains(peripheral.broadcastingServiceUUID, true) }
                    }
                    else false

            return@filter (regexMatchesScanRecordName || regexMatchesDeviceName) && serviceUUIDMatches
        }
 // TimeUnit.convert truncates, e.g. 2_999_999 ns becomes 2 ms.
 val  scannedPeripherals =
        matchedPeripherals.map { peripheral ->
           return@map PeripheralScanResult(peripheral, scanResult.bleDevice, scanResult.scanRecord, scanResult.callbackType, TimeUnit.MILLISECONDS.convert(scanResult.timestampNanos, TimeUnit.NANOSECONDS))
        }

        // Returns null when no peripheral matches.
        return scannedPeripherals.firstOrNull()
    }

    fun ScanFilter.toNative() : android.bluetooth.le.ScanFilter {
        val scanFilterBuilder = android.bluetooth.le.ScanFilter.Builder()

        // The Builder rejects a null service data UUID, so it is only set when present

        if (this.serviceDataUuid != null) {
            scanFilterBuilder.setServiceData(serviceDataUuid, serviceData, serviceDataMask)
        }

        if (deviceAddress != null) {
            scanFilterBuilder.setDeviceAddress(deviceAddress)
        }

        if (deviceName != null) {
            scanFilterBuilder.setDeviceName(deviceName)
        }

        scanFilterBuilder
                .setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask)
                .setServiceUuid(serviceUuid, serviceUuidMask)

        return scanFilterBuilder.build()
    }

    /**
     * Creates a [ScanFilter.Builder] for a [BluetoothPeripheral] that can be used while scanning for devices
     */
    fun BluetoothPeripheral.toScanFilterBuilder() : ScanFilter.Builder {
        val scanFilterBuilder =
                ScanFilter.Builder()
        // Without a broadcasting service the filter puts no constraint on service UUID.
        broadcastingService?.let {
            scanFilterBuilder.setServiceUuid(ParcelUuid(it))
        }
        // Peripherals 16 and 17 are additionally filtered by the settled bit in their manufacturer data
        if (peripheralID == 16 || peripheralID == 17) {
            val config = RxScaleAdvertisedConfigFactory.getScaleConfig(peripheralID)
            val manufacturerData = byteArrayOf(0, 0, 0, 0, 0, 0, config.settledBitValue.toByte(), 0, 0)
            // With mask 1 at index 6, only the lowest bit of byte 6 is compared. Every other byte
            // matches anything.
            val manufacturerDataMask = byteArrayOf(0, 0, 0, 0, 0, 0, 1, 0, 0)
            scanFilterBuilder.setManufacturerData(config.manufacturerId, manufacturerData, manufacturerDataMask)
        }
        return scanFilterBuilder
    }
}
