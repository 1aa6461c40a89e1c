/*
 * Maps peripherals and records to one of seven reading types, each carrying string, drawable and
 * colour resource IDs for display. interpretFromRecord is the public entry point. It trusts the
 * record's peripheral type first and only falls back to the record type, and for biometrics
 * records to which measurement field is set. Any input that matches no case yields null, so
 * callers must handle a missing type.
 */
package com.selbevan.belnovel.belnovel.model

import com.selbevan.belnovel_package.R
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Record

/**
 * Types of readings the user can take, with their name, icon and colour resources.
 */
enum class ReadingType(val nameResourceID:Int, val iconResourceID:Int, val colorResourceID:Int) {
    ROUTINE(
        R.string.reading_type_routine,
        R.drawable.belnovel_ic_steps,
        R.color.activity
    ),
    BLOOD_GLUCOSE(
        R.string.reading_type_blood_glucose,
        R.drawable.belnovel_ic_blood_glucose,
        R.color.blood_glucose
    ),
    BLOOD_PRESSURE(
        R.string.reading_type_blood_pressure,
        R.drawable.belnovel_ic_blood_pressure,
        R.color.blood_pressure
    ),
    HEART_RATE(
        R.string.reading_type_heart_rate,
        R.drawable.belnovel_ic_heart_rate,
        R.color.heart_rate
    ),
    PULSE_OXIMETRY(
        R.string.reading_type_pulse_oximetry,
        R.drawable.belnovel_ic_pulse_oximetry,
        R.color.pulse_oximetry
    ),
    TEMPERATURE(
        R.string.reading_type_temperature,
        R.drawable.belnovel_ic_temperature,
        R.color.temperature
    ),
    WEIGHT(
        R.string.reading_type_weight,
        R.drawable.belnovel_ic_weight,
        R.color.weight
    );

    companion object {
        /**
         * Only six peripheral types map to a reading; ROUTINE has no peripheral type, and a null
         * or any other type returns null.
         */
        private fun forPeripheralType(belnovelType:  Peripheral.PeripheralType?):ReadingType? {
            return when (belnovelType) {
                 Peripheral.PeripheralType.Thermometer    ->   TEMPERATURE
                 Peripheral.PeripheralType.BloodPressure  ->   BLOOD_PRESSURE;
                 Peripheral.PeripheralType.HeartRate      ->   HEART_RATE;
                 Peripheral.PeripheralType.GlucoseMeter   ->   BLOOD_GLUCOSE;
                 Peripheral.PeripheralType.WeightScale    ->   WEIGHT;
                 Peripheral.PeripheralType.PulseOximeter  ->   PULSE_OXIMETRY;
                else -> null

            }
        }

        @JvmStatic
         fun interpretFromRecord(record: Record): ReadingType? {
            // A record with a peripheral never reaches the record-type branch, so an unmapped
            // peripheral type returns null even when the record type would match.
            return if (null != record.peripheral) {
                forPeripheralType(record.peripheral.type)
            } else when (record.recordType) {
                Record.RecordType.Biometrics -> {
                    // The cast relies on every Biometrics-type record being a Biometrics instance;
                    // otherwise it throws ClassCastException.
                    val biometrics = record as Biometrics
                    // Fields are tested in order and the first non-null one wins, so a record with
                    // both systolic and spo2 set is BLOOD_PRESSURE.
                    when {
                        null != biometrics.systolic -> {
                            BLOOD_PRESSURE
                        }
                        null != biometrics.spo2 -> {
                            PULSE_OXIMETRY
                        }
                        null != biometrics.temperature -> {
                            TEMPERATURE
                        }
                        null != biometrics.restingHeartrate -> {
                            HEART_RATE
                        }
                        else -> null
                    }
                }
                Record.RecordType.Diabetes -> {
                    BLOOD_GLUCOSE
                }
                Record.RecordType.Weight -> {
                    WEIGHT
                }
                Record.RecordType.Routine -> {
                    ROUTINE
                }
                else -> null
            }
        }
    }
}
