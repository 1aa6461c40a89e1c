/*
 * Reads measurements from a Welch Allyn device and proves the earlier pairing with a verification
 * code on every connection. handleConnection combines the pairing channel with the data
 * indications. Alongside the incoming data, it writes a code built from the stored session
 * password and a fresh random number, followed by the time. Incoming packets are checked, joined
 * with the device information, parsed by the subclass's parseRecord and filtered again before
 * being emitted.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.ble.WelchAllynHelper.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE
import com.belnovel.mobile.ble.WelchAllynHelper.createVerificationCode
import com.belnovel.mobile.ble.WelchAllynHelper.getPasswordFromSessionData
import com.belnovel.mobile.ble.WelchAllynHelper.getRandomNumber
import com.belnovel.mobile.ble.WelchAllynHelper.registerForPairing
import com.belnovel.mobile.ble.WelchAllynHelper.writeTime
import com.belnovel.mobile.record.Record
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

internal abstract class RxBleWelchAllynReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) : RxBleReadingController(device, peripheral) {

  abstract fun parseRecord(bytes: ByteArray, info: Map<String, String>): Record

  private companion object {
    private fun getPasswordFromSession(bluetoothDevice: RxBleDevice, bluetoothPeripheral: BluetoothPeripheral): Single<ByteArray> {
      val password = getPasswordFromSessionData(bluetoothPeripheral, bluetoothDevice.macAddress)
      // A missing session password fails verification with a communication failure before anything
      // is written.
      return if (password == null) {
        Single.error(BelnovelBluetoothException(BluetoothError.CommunicationFailure))
      } else {
        Single.just(password)
            .doOnSuccess {
              BelnovelLog.i("Password from session")
              BelnovelLog.d(it)
            }
      }
    }

    private fun sendVerification(bluetoothDevice: RxBleDevice, bluetoothPeripheral: BluetoothPeripheral, connection: RxBleConnection, pairingObservable: Observable<ByteArray>): Completable {
      // Waits for both the stored password and the device's random number, so no code is written
      // until the device has sent its random number.
      return Single.zip(
          getPasswordFromSession(bluetoothDevice, bluetoothPeripheral),
          getRandomNumber(pairingObservable),
          BiFunction<ByteArray, ByteArray, ByteArray> { pass, rand ->
            createVerificationCode(pass, rand)
          }

      ).flatMap {
        connection.writeCharacteristic(WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE, it)
      }.ignoreElement()
    }
  }

  /**
   * Subclasses may override this to enable further notifications alongside the data
   * characteristic.
   */
  internal open fun setupIndications(connection: RxBleConnection): Observable<Observable<ByteArray>> {
    return connection.setupIndication(bluetoothPeripheral.characteristic)
  }

  override fun handleConnection(connection: RxBleConnection): Observable<Record> {

    return Observable.combineLatest(
        registerForPairing(connection),
        setupIndications(connection),
        BiFunction<Observable<ByteArray>, Observable<ByteArray>, Observable<ByteArray>> { pairingObservable, bytesObservable ->
          bytesObservable.mergeWith(
              sendVerification(bluetoothDevice, bluetoothPeripheral, connection, pairingObservable)
                  .andThen(writeTime(connection))
          ).onErrorResumeNext { throwable: Throwable ->
            if (throwable is BleDisconnectedException) {
              // A disconnect during the exchange is reported as failed verification; any other
              // error passes through unchanged.
              Observable.error(WelchAllynVerificationFailedException())
            } else Observable.error(throwable)
          }
        })
        .flatMap {
          // Only packets that pass isValidBytes reach the parser, and withLatestFrom then drops
          // any packet that arrives before the device information has been read.
          it.filter { isValidBytes(it) }
        }.withLatestFrom(BluetoothController.readDeviceInfo(connection).toObservable(), BiFunction { bytes: ByteArray, info: Map<String, String> ->
          parseRecord(bytes, info)
        }).filter {
          isValidRecord(it)
        }

  }
}
