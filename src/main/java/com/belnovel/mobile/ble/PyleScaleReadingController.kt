/*
 * Supplies a parser that reads a Pyle scale weight in tenths and returns it with one decimal
 * place.
 */
package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.belnovel.mobile.record.Weight
import java.math.BigDecimal

internal class PyleScaleReadingController(device: RxBleDevice, peripheral: BluetoothPeripheral) :
        PyleController<Weight>(device, peripheral, PyleScalePredicate, {
            val weight = Weight(peripheral)
            /**
             * Divides by ten and fixes the scale at one decimal, so a decoded 683 becomes 68.3.
             */
            weight.weight = BLEStandard.Util.readBigDecimalFromCharacteristic(it, 18, 4, true).movePointLeft(1).setScale(1, BigDecimal.ROUND_HALF_UP)
            weight
        })
