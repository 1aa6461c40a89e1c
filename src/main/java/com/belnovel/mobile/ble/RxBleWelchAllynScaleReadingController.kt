/*
 * Scale variant of the Welch Allyn reading controller. It also enables battery notifications
 * during indication setup and turns packets into weight records tagged with device information.
 * After the first session completes, it tries one more connection.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.ble.WelchAllynHelper.parseWeight
import com.belnovel.mobile.ble.WelchAllynHelper.registerForBattery
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

internal class RxBleWelchAllynScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) : RxBleWelchAllynReadingController(device, peripheral) {

  override fun setupIndications(connection: RxBleConnection): Observable<Observable<ByteArray>> {
    return Observable.zip(
        connection.setupIndication(bluetoothPeripheral.characteristic),
        registerForBattery(connection),
        BiFunction { pair, _ ->
          pair
        })
  }

  override fun parseRecord(bytes: ByteArray, info: Map<String, String>): Record {

    return parseWeight(bluetoothPeripheral, bytes).apply {
      originalSource = bluetoothPeripheral.manufacturer
      sourcePeripheral = info["2A24"]
      // Throws if the device information has no "2A25" entry; the activity id is derived from that
      // value together with the packet bytes.
      setDeterministicActivityId(info["2A25"]!!, bytes)
    }
  }

  override fun prepareRxDevice(device: RxBleDevice): Observable<Record> {
    // concatWith starts the second attempt only if the first session completes without error.
    return super.prepareRxDevice(device)
        .concatWith(handleSecondConnection(device))
  }

  internal fun handleSecondConnection(device: RxBleDevice): Observable<Record> {
    // Subscription is delayed 2 s and the 5 s timeout starts only then, so with no record by about
    // 7 s the attempt ends empty instead of failing.
    return super.prepareRxDevice(device)
        .timeout(5, TimeUnit.SECONDS, Observable.empty())
        .delaySubscription(2, TimeUnit.SECONDS)
        .doOnSubscribe { BelnovelLog.i("Attempting second connection") }
  }
}
