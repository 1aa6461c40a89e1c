package com.belnovel.mobile.ble

/**
 * How the scales that only advertise their readings (peripherals 16 and 17) mark a settled
 * weight: the manufacturer data of the company id carries it in the lowest bit of byte 6.
 */
internal object RxScaleAdvertisedConfigFactory {

    class ScaleConfig(val manufacturerId: Int, val settledBitValue: Int)

    /** 0xFFFF is the company id that the Bluetooth SIG leaves for devices without one. */
    fun getScaleConfig(peripheralID: Int) = ScaleConfig(0xFFFF, 1)
}
