package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Completable
import java.util.UUID

/**
 * When a connection is made with an AD scale, it will automatically notify as long as there's something in the buffer.
 * Writing the reset command to the AD custom characteristic clears that buffer.
 */

//This is the special AD Characteristic mentioned above.
internal val AD_CUSTOM_CHARACTERISTIC = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4")
private val RESET_BUFFER_COMMAND = byteArrayOf(0x03, 0x01, 0xa6.toByte(), 0x01)

internal fun resetBuffer(connection: RxBleConnection): Completable {
    // ignoreElement discards the write result, so callers only see completion or an error.
    return connection.writeCharacteristic(AD_CUSTOM_CHARACTERISTIC, RESET_BUFFER_COMMAND).ignoreElement()
}
