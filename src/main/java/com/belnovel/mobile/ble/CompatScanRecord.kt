package com.belnovel.mobile.ble

/** The raw advertisement of a scanned device, for controllers that read their state from it. */
class CompatScanRecord(val bytes: ByteArray)
