package com.selbevan.belnovel_package.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.selbevan.belnovel_package.R
import com.belnovel.mobile.Peripheral

/**
 * Each entry pairs a display name string with the matching Belnovel SDK peripheral type. Every
 * entry passes 0 as its icon ID.
 */
enum class PeripheralType(
    @StringRes val nameResourceID: Int,
    @DrawableRes val iconResourceID: Int,
    val belnovelType: Peripheral.PeripheralType
) {
    BLOOD_PRESSURE_MONITOR(
        R.string.peripheral_type_blood_pressure,
        0, Peripheral.PeripheralType.BloodPressure
    ),

    GLUCOSE_METER(
        R.string.peripheral_type_blood_glucose,
        0, Peripheral.PeripheralType.GlucoseMeter
    ),

    HEART_RATE_MONITOR(
        R.string.peripheral_type_heart_rate,
        0, Peripheral.PeripheralType.HeartRate
    ),

    PULSE_OXIMETER(
        R.string.peripheral_type_pulse_oximetry,
        0, Peripheral.PeripheralType.PulseOximeter
    ),

    THERMOMETER(
        R.string.peripheral_type_temperature,
        0, Peripheral.PeripheralType.Thermometer
    ),

    WEIGHT_SCALE(
        R.string.peripheral_type_weight,
        0, Peripheral.PeripheralType.WeightScale
    );

    companion object {
        /**
         * Inverse of belnovelType. Returns null for a null SDK type or one with no entry here, so
         * callers must handle null.
         */
        private fun forPeripheralType(belnovelType: Peripheral.PeripheralType?): PeripheralType? =
            when (belnovelType) {
                Peripheral.PeripheralType.Thermometer -> THERMOMETER
                Peripheral.PeripheralType.BloodPressure -> BLOOD_PRESSURE_MONITOR
                Peripheral.PeripheralType.HeartRate -> HEART_RATE_MONITOR
                Peripheral.PeripheralType.GlucoseMeter -> GLUCOSE_METER
                Peripheral.PeripheralType.WeightScale -> WEIGHT_SCALE
                Peripheral.PeripheralType.PulseOximeter -> PULSE_OXIMETER
                else -> null
            }

    }
}
