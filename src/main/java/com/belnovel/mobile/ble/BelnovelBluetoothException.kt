package com.belnovel.mobile.ble

/** A failed Bluetooth operation, with the BluetoothError it comes to. */
class BelnovelBluetoothException @JvmOverloads constructor(
    val error: BluetoothError,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message ?: cause?.message, cause)
