package com.belnovel.mobile.ble

/**
 * The Pyle blood pressure monitor sends the SIG measurement layout with big-endian values:
 * flags, systolic (1), diastolic (3), mean arterial pressure (5) and pulse (7).
 */
internal object PyleBPParser : (ByteArray) -> BLEStandard.BloodPressureService.Measurement {
    override fun invoke(bytes: ByteArray) = BLEStandard.BloodPressureService.Measurement(bytes)
}

/** A Pyle blood pressure notification is a reading when it holds the pulse as well. */
internal object PyleBPPredicate : (BLEStandard.BloodPressureService.Measurement) -> Boolean {
    override fun invoke(measurement: BLEStandard.BloodPressureService.Measurement) = measurement.data.size >= 9
}

/** A Pyle scale notification is a reading when it holds the weight (big-endian, offset 4). */
internal object PyleScalePredicate : (ByteArray) -> Boolean {
    override fun invoke(bytes: ByteArray) = bytes.size >= 6
}
