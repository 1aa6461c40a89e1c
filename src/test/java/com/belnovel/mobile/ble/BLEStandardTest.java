/*
 * Feeds hand-built characteristic payloads to the BLEStandard parsers and checks the decoded
 * values, units, timestamps and records. Each measurement is built from raw bytes and then read
 * either through its getters, which keep the device's unit, or through toRecord, which gives the
 * record in stored units. The helpers turn int literals into bytes, build exact local dates and
 * compare decimals by value.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/** The SIG measurement formats: flags, units, optional fields and the SFLOAT/FLOAT special values. */
public class BLEStandardTest {

    /**
     * Narrows each int to a byte so that literals such as 0xE9 need no casts; values above 127
     * keep their low eight bits and become negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // clear() zeroes every field, milliseconds included, so the Date equals a parsed one
        // exactly. The month is taken 1-based and shifted to Calendar's 0-based months, in the
        // default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }

    private static void assertValue(String expected, BigDecimal actual) {
        // Compares by value so that a decoded 120.0 equals the expected 120, since
        // BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void sfloatAndFloatDecodeSignedExponentsAndSpecialValues() {
        // Special values of both formats come back as null rather than as a number.
        assertValue("120", BLEStandard.Util.sfloat(0x0078));
        assertValue("36.5", BLEStandard.Util.sfloat(0xF16D));
        assertValue("-2", BLEStandard.Util.sfloat(0x0FFE));
        assertNull(BLEStandard.Util.sfloat(0x07FF));
        assertNull(BLEStandard.Util.sfloat(0x0800));
        assertValue("36.7", BLEStandard.Util.float32(0xFF00016F));
        assertNull(BLEStandard.Util.float32(0x007FFFFF));
        // The same three bytes read with and without the trailing true give different values, so
        // that flag changes how the bytes combine.
        assertValue("4660", BLEStandard.Util.readBigDecimalFromCharacteristic(bytes(0, 0x12, 0x34), 18, 1, true));
        assertValue("13330", BLEStandard.Util.readBigDecimalFromCharacteristic(bytes(0, 0x12, 0x34), 18, 1));
    }

    @Test
    public void weightInKilogramsOrPoundsWithTimeAndBmi() {
        byte[] si = bytes(0x0E, 0x3C, 0x37, 0xE9, 0x07, 12, 17, 8, 30, 0, 0x01, 0xF1, 0x00, 0xAE, 0x06);
        BLEStandard.WeightService.Measurement kg = new BLEStandard.WeightService.Measurement(si);
        Weight weight = kg.toRecord(null);
        // The scaled weight is the unscaled one times its resolution: 14140 × 0.005 = 70.7.
        assertValue("70.7", weight.getWeight());
        assertEquals(Unit.Weight.Kilograms, kg.getUnit());
        assertValue("14140", kg.getUnscaledWeight());
        assertEquals(date(2025, 12, 17, 8, 30), weight.getTimestamp());
        assertValue("24.1", weight.getBmi());
        assertValue("1.71", weight.getHeight());

        // A pound reading without a date. Its getters stay in pounds, while the record converts to
        // kilograms: 157.34 lb ÷ 2.20462262 = 71.368224 kg, the same factor the unit tests use.
        BLEStandard.WeightService.Measurement lb = new BLEStandard.WeightService.Measurement(bytes(0x01, 0x76, 0x3D));
        assertEquals(Unit.Weight.Pounds, lb.getUnit());
        assertFalse(lb.getHasDate());
        assertValue("157.34", lb.getWeight());
        assertValue("71.368224", lb.toRecord(null).getWeight());
    }

    @Test
    public void bloodPressureInMmHgOrKpaWithOptionalTimeAndPulse() {
        byte[] mmHg = bytes(0x06, 0x78, 0x00, 0x50, 0x00, 0x5A, 0x00, 0xE9, 0x07, 12, 17, 9, 0, 0, 0x48, 0x00);
        BLEStandard.BloodPressureService.Measurement reading = new BLEStandard.BloodPressureService.Measurement(mmHg);
        Biometrics record = reading.toRecord(null);
        assertValue("120", record.getSystolic());
        assertValue("80", record.getDiastolic());
        assertValue("72", record.getRestingHeartrate());
        assertEquals(date(2025, 12, 17, 9, 0), record.getTimestamp());

        // 16.0 and 10.7 kPa, no time, no pulse.
        BLEStandard.BloodPressureService.Measurement kpa =
                new BLEStandard.BloodPressureService.Measurement(bytes(0x01, 0xA0, 0xF0, 0x6B, 0xF0, 0, 0));
        // The getters give mmHg for a kPa reading too, so 16.0 kPa reads back as 120.
        assertValue("120", kpa.getSystolic());
        assertValue("80", kpa.getDiastolic());
        assertNull(kpa.getPulseRate());
        assertFalse(kpa.hasTimestamp());
    }

    @Test
    public void pulseOximeterThermometerAndHeartRate() {
        Biometrics spo2 = new BLEStandard.PulseOximeter.Measurement(bytes(0x00, 0x62, 0x00, 0x41, 0x00)).toRecord(null);
        assertValue("98", spo2.getSpo2());
        assertValue("65", spo2.getRestingHeartrate());

        Biometrics celsius = new BLEStandard.HealthThermometer.Measurement(bytes(0x00, 0x6F, 0x01, 0x00, 0xFF)).toRecord(null);
        assertValue("36.7", celsius.getTemperature());
        BLEStandard.HealthThermometer.Measurement fahrenheit =
                new BLEStandard.HealthThermometer.Measurement(bytes(0x03, 0xDA, 0x03, 0x00, 0xFF, 0xE9, 0x07, 1, 2, 3, 4, 5));
        // The getter keeps Fahrenheit while the record holds 37 Celsius. The payload's time
        // carries seconds, so the timestamp is five seconds past the minute that date() builds.
        assertEquals(Unit.Temperature.Fahrenheit, fahrenheit.getUnit());
        assertValue("37", fahrenheit.toRecord(null).getTemperature());
        assertEquals(date(2025, 1, 2, 3, 4).getTime() + 5000, fahrenheit.getTimestamp().getTime());

        assertValue("72", BLEStandard.HeartRateService.Measurement.parse(bytes(0x00, 72)));
        // 300 does not fit in one byte, so the second payload, with its different first byte,
        // needs a two-byte value.
        assertValue("300", BLEStandard.HeartRateService.Measurement.parse(bytes(0x01, 0x2C, 0x01)));
    }

    @Test
    public void glucoseReadingsWithOffsetUnitsAndValidity() {
        // Sequence 5, 2025-12-17 07:00, +30 min, 0.000110 kg/L = 110 mg/dL.
        byte[] kgPerL = bytes(0x03, 0x05, 0x00, 0xE9, 0x07, 12, 17, 7, 0, 0, 0x1E, 0x00, 0x6E, 0xB0, 0x11);
        BLEStandard.Glucose.GlucoseReading reading = new BLEStandard.Glucose.GlucoseReading(kgPerL);
        Diabetes record = reading.toRecord(null);
        assertEquals(5, reading.getSequenceNumber());
        assertValue("110", record.getBloodGlucose());
        // The 30-minute offset is added to the base time, turning 07:00 into 07:30.
        assertEquals(date(2025, 12, 17, 7, 30), record.getTimestamp());
        assertTrue(reading.isValid());

        // 0.0061 mol/L = 6.1 mmol/L.
        BLEStandard.Glucose.GlucoseReading molar = new BLEStandard.Glucose.GlucoseReading(
                bytes(0x06, 0x06, 0x00, 0xE9, 0x07, 12, 17, 7, 0, 0, 0x3D, 0xC0, 0x11));
        assertValue("6.1", molar.toRecord(null).getBloodGlucoseWithUnit(Unit.Glucose.MMOLL));
        // A reading of only ten bytes is not valid.
        assertFalse(new BLEStandard.Glucose.GlucoseReading(bytes(0x00, 0x07, 0x00, 0xE9, 0x07, 12, 17, 7, 0, 0)).isValid());

        // The threshold 300 appears as 44 then 1, low byte first, since 1 × 256 + 44 = 300.
        assertEquals("[1, 3, 1, 44, 1]", java.util.Arrays.toString(
                BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(300)));
    }

    @Test
    public void dateTimeRoundTripsAndUnknownDatesAreNull() {
        Date when = date(2026, 3, 4, 5, 6);
        // get encodes a Date, and parseOrNull at offset 0 reads it back equal to the minute, since
        // date() leaves the seconds at zero.
        assertEquals(when, BLEStandard.DateTime.parseOrNull(0, BLEStandard.DateTime.get(when)));
        assertNull(BLEStandard.DateTime.parseOrNull(0, bytes(0, 0, 1, 1, 0, 0, 0)));
        // At offset 2 only two of the four bytes remain, too few for a date, so the result is null
        // rather than an exception.
        assertNull(BLEStandard.DateTime.parseOrNull(2, bytes(0xE9, 0x07, 1, 1)));
        byte[] now = BLEStandard.CurrentTimeService.getCurrentTime();
        assertEquals(10, now.length);
        // The current-time payload is ten bytes long, and its eighth byte lies between 1 and 7.
        assertTrue(now[7] >= 1 && now[7] <= 7);
    }
}
