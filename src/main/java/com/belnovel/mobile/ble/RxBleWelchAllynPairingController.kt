/*
 * Runs the first-time pairing exchange with a Welch Allyn device and emits no records.
 * handleConnection drives the companion helpers in order. First it enables indications and
 * registers a pairing channel. Next it writes the account bytes while waiting for the device's
 * password and random number, then writes back the verification code built from them. Last come
 * the time and a single-byte closing command. The password is saved as session data under the
 * device's MAC address.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.ble.WelchAllynHelper.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE
import com.belnovel.mobile.ble.WelchAllynHelper.createVerificationCode
import com.belnovel.mobile.ble.WelchAllynHelper.getRandomNumber
import com.belnovel.mobile.ble.WelchAllynHelper.registerForPairing
import com.belnovel.mobile.ble.WelchAllynHelper.writeTime
import com.belnovel.mobile.record.Record
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Pairing Controller for supported Welch Allyn devices.
 */
internal class RxBleWelchAllynPairingController(device: RxBleDevice, peripheral: BluetoothPeripheral) : RxBleScanningController(device, peripheral) {

  private companion object {
    /**
     * Emits the response of the verification-code write; firstOrError ends after that first write,
     * disposing the indication and pairing subscriptions upstream.
     */
    private fun doPairing(bluetoothDevice: RxBleDevice, connection: RxBleConnection, bluetoothPeripheral: BluetoothPeripheral): Single<ByteArray> {


      return setupIndications(connection, bluetoothPeripheral).flatMapSingle {
        getVerificationCode(bluetoothDevice, connection, bluetoothPeripheral, it).flatMap {
          connection.writeCharacteristic(WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, it)
        }
      }.firstOrError()
    }

    private fun getPassword(it: Observable<ByteArray>, bluetoothPeripheral: BluetoothPeripheral, bluetoothDevice: RxBleDevice): Single<ByteArray> {
      // Password packets carry a 0xA0 header byte
      return it.filter { it[0] == 0xA0.toByte() }
          .map { it.copyOfRange(1, it.size) }
          .doOnNext {
            // Saves a new map holding only the header-stripped password under this device's MAC
            // address.
            bluetoothPeripheral.setSessionData(bluetoothDevice.macAddress, ConcurrentHashMap<String, Any>().apply { put("password", it) })
          }
          .doOnNext {
            BelnovelLog.i("Got Password")
            BelnovelLog.d(it)
          }.firstOrError()
    }

    private fun getVerificationCode(bluetoothDevice: RxBleDevice, connection: RxBleConnection, bluetoothPeripheral: BluetoothPeripheral, it: Observable<ByteArray>): Single<ByteArray> {
      // All three sources are subscribed together; the account-ID write's response is ignored, but
      // the code is built only after that write succeeds and both the password and random number
      // have arrived.
      return Single.zip(
          getPassword(it, bluetoothPeripheral, bluetoothDevice),
          getRandomNumber(it),
          writeAccountID(connection),
          Function3 { pass: ByteArray, random: ByteArray, _ ->
            createVerificationCode(pass, random)
          })
    }

    private fun setupIndications(connection: RxBleConnection, bluetoothPeripheral: BluetoothPeripheral): Observable<Observable<ByteArray>> {
      // Pairs the first emission of each source; only the pairing channel is passed on, while the
      // indication setup stays subscribed just to keep indications enabled.
      return Observable.zip(
          registerForPairing(connection),
          connection.setupIndication(bluetoothPeripheral.characteristic),
          BiFunction { pair, _ -> pair })
    }

    private fun writeDisconnect(connection: RxBleConnection): Completable {
      // Errors from this write are swallowed, so a failed final write still lets the exchange
      // complete normally.
      return connection.writeCharacteristic(WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, byteArrayOf(0x22)).ignoreElement().onErrorComplete()
    }

    private fun writeAccountID(connection: RxBleConnection): Single<ByteArray> {
      val accountArray = byteArrayOf(0x21,0xBA.toByte(),0x43,0xDC.toByte(),0x65)
      return connection.writeCharacteristic(WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, accountArray)
    }
  }

  override fun parseRecord(bytes: ByteArray): Record {
    throw UnsupportedOperationException()
  }

  override fun isCorrectName(name: String): Boolean {
    // Accepts only names that pass the base check and also begin with the character "1".
    return super.isCorrectName(name) && name.startsWith("1")
  }

  override fun handleConnection(connection: RxBleConnection): Observable<Record> {
    return doPairing(bluetoothDevice, connection, bluetoothPeripheral)
        .flatMapCompletable {
          writeTime(connection)
        }
        .andThen(writeDisconnect(connection))
        .andThen(Observable.empty<Record>())
        .timeout(bluetoothPeripheral.readingTimeoutInterval.toInt().toLong(), TimeUnit.SECONDS)
  }
}
