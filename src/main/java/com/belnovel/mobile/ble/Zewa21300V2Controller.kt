/*
 * Drives a scale's pairing, login and measurement sync as RxJava Completables over a single
 * RxBleConnection. Each command is framed and written by sendCommand, which succeeds only if the
 * first frame on the ack stream is 00 01 01. Device requests arrive on the control stream and are
 * matched by their byte at index 3. Each matched request is answered by writing 00 01 01 to the
 * write-ack characteristic. Callers pass in the same ack and control streams, and the steps are
 * chained by them in protocol order.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.belnovel.mobile.record.Record

import io.reactivex.Completable
import io.reactivex.Observable

import java.nio.ByteBuffer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

internal val CONTROL_NOTIFICATION_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("A621")
private val WRITE_ACK_UUID = CompatBluetoothUuid.getUUIDfromString("A622")
private val WRITE_CONTROL_UUID = CompatBluetoothUuid.getUUIDfromString("A624")
internal val ACK_UUID = CompatBluetoothUuid.getUUIDfromString("A625")
/**
 * Sends command 0x0003 with the user number while, in parallel, waiting for a control frame with
 * 0x04 at index 3 and then acknowledging it. The result completes only when both branches
 * complete, and it fails if either one fails.
 */
internal fun RxBleConnection.bindUser(ack:Observable<ByteArray>, control:Observable<ByteArray>, userNumber:Int):Completable {

    return sendCommand(ack, 0x0003, byteArrayOf(userNumber.toByte(), 0x01)).mergeWith(control.filter {
            it[3] == 0x04.toByte() }.take(1).ignoreElements().andThen(writeCharacteristic(WRITE_ACK_UUID, byteArrayOf(0x00, 0x01, 0x01)).ignoreElement()))
}
/**
 * The steps run strictly in order: wait for the matching control frame, write the acknowledgement,
 * then send the command.
 */
private fun RxBleConnection.handleCommandWithControlAck(ack: Observable<ByteArray>, command: Short,data:ByteArray, control:Observable<ByteArray>, commandResponseFilter:Byte):Completable {
    val controlRequest = control.filter {
        it[3] == commandResponseFilter
    }.take(1).ignoreElements()
    val handleAck =  writeCharacteristic(WRITE_ACK_UUID, byteArrayOf(0x00, 0x01, 0x01)).ignoreElement()
    return controlRequest.andThen(handleAck.andThen(sendCommand(ack, command, data)))
}
internal fun RxBleConnection.handleInitialization(ack:Observable<ByteArray>, control:Observable<ByteArray>):Completable {
    val utc = (Instant.now().epochSecond and 0xFFFFFFFF).toInt()
    val zoneOffset = OffsetDateTime.now().offset
    // The 6-byte payload is 0x18, the UTC seconds as a big-endian 4-byte value and one zone byte.
    // Masking to 32 bits keeps the low bit pattern even when toInt wraps.
    val data = ByteBuffer.allocate(6).put(0x18.toByte()).putInt(utc).put(zoneOffset.toZewaByte()).array()
    return handleCommandWithControlAck(ack,0x000a,data,control,0x09)
}
/**
 * The incoming frame must have at least 11 bytes, because index 10 is read. Bytes 4 to 9 are
 * echoed back as the challenge, followed by workType and 0x02, which fills the 9-byte buffer
 * exactly. If the control stream completes without a 0x07 frame, the result completes without
 * sending anything.
 */
internal fun RxBleConnection.handleLogin( ack: Observable<ByteArray>, control:Observable<ByteArray>, workType:Byte):Completable {
        val controlRequest = control.filter {
            it[3] == 0x07.toByte()
        }.take(1)

        return controlRequest.flatMapCompletable {
            val code = it[10]
            val challenge = it.copyOfRange(4,10)
            val data = ByteBuffer.allocate(9)
                .put(0x01.toByte())
                .put(challenge)
                .put(workType)
                .put(0x02.toByte())
            val handleAckCompletable =  writeCharacteristic(WRITE_ACK_UUID, byteArrayOf(0x00, 0x01, 0x01)).ignoreElement()
            val bondCommand = sendCommand(ack, 0x0008, data.array())
            handleAckCompletable.andThen(bondCommand)
        }
}
internal fun RxBleConnection.registerDevice(ack:Observable<ByteArray>, control:Observable<ByteArray>,deviceId:  ByteArray): Completable {
    // deviceId may hold at most 6 bytes, or put throws BufferOverflowException. A shorter id
    // leaves trailing zero bytes.
    val registrationData = ByteBuffer.allocate(7).put(deviceId).put(0x02).array()

    val sendRegistration = sendCommand(ack, 0x0001, registrationData)

    val registrationCheck = control.filter {
        it[3] == 0x02.toByte()
    }.take(1).flatMapCompletable {
        // Only this exact 5-byte frame counts as success. Any other frame with 0x02 at index 3
        // fails with PairingFailure, and then no acknowledgement is written.
        if(it.contentEquals(byteArrayOf(0x10,0x03,0x00,0x02,0x01))) {
            Completable.complete()
        } else {
            Completable.error(BelnovelBluetoothException(BluetoothError.PairingFailure,"Device Registration failed"))
        }
    }.andThen(writeCharacteristic(WRITE_ACK_UUID, byteArrayOf(0x00, 0x01, 0x01)).ignoreElement())

    return sendRegistration.mergeWith(registrationCheck)
}
private fun RxBleConnection.sendCommand(ack: Observable<ByteArray>, command: Short, data:ByteArray): Completable {
    // The frame is 0x10, a length byte covering the 2 command bytes plus the data, the big-endian
    // command and then the data. For example, user 1 in bindUser gives 10 04 00 03 01 01.
    val frame = ByteBuffer.allocate(data.size + 4).put(0x10).put((data.size + 2).toByte()).putShort(command).put(data)

    val firstAck = ack.take(1).flatMapCompletable {
        if(byteArrayOf(0x00, 0x01, 0x01).contentEquals(it)) {
            Completable.complete()
        } else {
            Completable.error(BelnovelBluetoothException(BluetoothError.CommunicationFailure, "Command failed"))
        }
    }

    val write = writeCharacteristic(WRITE_CONTROL_UUID, frame.array()).ignoreElement()

    // mergeWith subscribes firstAck before starting the write, and the result fails with
    // CommunicationFailure if the first ack differs.
    return firstAck.mergeWith(write)
}
private fun RxBleConnection.setUtc( ack: Observable<ByteArray>):Completable {
    val utc = (Instant.now().epochSecond and 0xFFFFFFFF).toInt()
    val zoneOffset = OffsetDateTime.now().offset
    // The buffer has 8 bytes but only 6 are put, so the last two stay zero.
    val data = ByteBuffer.allocate(8).put(0x04.toByte()).putInt(utc).put(zoneOffset.toZewaByte()).array()
    return sendCommand(ack, 0x1002, data )
}
internal fun RxBleConnection.synchronizeMeasurements( ack: Observable<ByteArray>,  control:Observable<Record>, userNumber:Int):Observable<Record> {
    val demand = control.mergeWith(sendCommand(ack, 0x4801, byteArrayOf(userNumber.toByte(), 0x01)))

    // Every record received is acknowledged with its own write and still emitted downstream. With
    // flatMap, those writes can interleave with later records.
    return demand.flatMap {
        val request = writeCharacteristic(WRITE_ACK_UUID, byteArrayOf(0x00, 0x01, 0x01)).ignoreElement()
        Observable.just(it).mergeWith(request)
    }
}
/**
 * Counts quarter-hours from -12:00, and partial quarters are truncated toward zero. For example,
 * +02:00 is (7200 + 43200) / 900 = 56, and +18:00 gives 120, which still fits a signed byte.
 */
fun ZoneOffset.toZewaByte():Byte {
    return ((totalSeconds - ZoneOffset.of("-12:00").totalSeconds) / (60 * 15))
        .toByte()
}
/**
 * toInt keeps the byte's sign, so negative bytes produced from offsets below -12:00 decode back to
 * those same offsets.
 */
fun Byte.toZewaTimeZoneOffset():ZoneOffset {

    return ZoneOffset.ofTotalSeconds(toInt() * (60 * 15) + ZoneOffset.of("-12:00").totalSeconds)
}
