package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Completable
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.UUID

//Constants
private const val DATE_TIME_OPCODE = 0x07
private const val SET_DATE_TIME_OPERAND = 0x01
private const val CONFIGURATION_REQUEST_OPERATOR = 0x0B

//UUIDs it is ok to force unwrap
internal val TRUE_METRIX_CUSTOM_SERVICE = UUID.fromString("00A215BD-9B02-4E5A-9A65-98F1095F4755")
internal val TRUE_METRIX_COMMAND_CHARACTERISTIC = UUID.fromString("448AF2D8-36A2-42A1-86B5-F51207C36760")
internal val TRUE_METRIX_EVENT_CHARACTERISTIC = UUID.fromString("D6D5556B-CFD1-4C5C-9FEC-417CF023A6CA")

/**
 * Encodes local time as the opcode plus six single bytes. Only the last two digits of the year are
 * sent, and the month is shifted to be 1-based.
 */
private fun configureTimeInCharacteristic() : ByteArray {
    val calendar = GregorianCalendar()
    return byteArrayOf(
        DATE_TIME_OPCODE.toByte(),

        // get last 2 digits of calendar year
        (calendar.get(Calendar.YEAR) % 100).toByte(),

        // month is 0 indexed in calendar, but needs to be 1 indexed
        (calendar.get(Calendar.MONTH) + 1).toByte(),

        // day of month
        calendar.get(Calendar.DAY_OF_MONTH).toByte(),
        calendar.get(Calendar.HOUR_OF_DAY).toByte(),
        calendar.get(Calendar.MINUTE).toByte(),
        calendar.get(Calendar.SECOND).toByte()
    )
}

/**
 * Sends a configuration request to the TrueMetrix device, then writes the current date and time.
 */
internal fun RxBleConnection.requestAndSendTrueMetrixTime(): Completable {
    // The configuration request must be acknowledged, with SET_DATE_TIME_OPERAND at byte 2 and
    // zero status, before the time is written. andThen keeps the two commands strictly sequential.
    return sendTrueMetrixCommand(SET_DATE_TIME_OPERAND.toByte(), byteArrayOf(CONFIGURATION_REQUEST_OPERATOR.toByte(), SET_DATE_TIME_OPERAND.toByte()))
        .andThen(sendTrueMetrixCommand(DATE_TIME_OPCODE.toByte(), configureTimeInCharacteristic()))
}

/**
 * Sets up an indication on the true metrix command characteristic, writes the given data,
 * then waits for a response with the given operand. If the response carries a non-zero
 * status, an error is thrown.
 *
 * @param operandOpCode The expected response operand opcode
 */
private fun RxBleConnection.sendTrueMetrixCommand(operandOpCode : Byte, data : ByteArray): Completable {
    // The indication is set up before the write, so the reply cannot arrive unobserved. Only the
    // first setup is used.
    return setupIndication(TRUE_METRIX_COMMAND_CHARACTERISTIC)
        .flatMapSingle {
            // The write emits no items, so only indicated packets reach the filter.
            it.mergeWith(writeCharacteristic(TRUE_METRIX_COMMAND_CHARACTERISTIC, data).ignoreElement())
                .filter { it[2] == operandOpCode }
                .map {
                    // Byte 3 is the status; any non-zero value fails the command. A reply needs at
                    // least 4 bytes.
                    if (it[3].toInt() != 0) {
                        throw BelnovelBluetoothException(error = BluetoothError.CommunicationFailure, message = "Command failed")
                    }
                    it
                }
                .firstOrError()
        }
        .firstOrError()
        .ignoreElement()
}
