package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

/**
 * The Bluetooth SIG's GATT formats that the controllers read: the measurement characteristics of
 * the weight scale, blood pressure, pulse oximeter, health thermometer, heart rate and glucose
 * services, their date time, the current time and the glucose record access control point.
 */
public final class BLEStandard {

    private BLEStandard() {
    }

    /** A measurement characteristic's value; data is the bytes it was read from. */
    public abstract static class Measurement {
        protected final byte[] data;
        protected Date timestamp;

        protected Measurement(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        /** The device's own time of the measurement, or null when it sent none. */
        public Date getTimestamp() {
            return timestamp;
        }

        public boolean hasTimestamp() {
            return timestamp != null;
        }
    }

    /** Reads the GATT value formats (BluetoothGattCharacteristic.FORMAT_*) at an offset. */
    public static final class Util {
        public static final int FORMAT_UINT8 = 17;
        public static final int FORMAT_UINT16 = 18;
        public static final int FORMAT_UINT32 = 20;
        public static final int FORMAT_SINT8 = 33;
        public static final int FORMAT_SINT16 = 34;
        public static final int FORMAT_SINT32 = 36;
        public static final int FORMAT_SFLOAT = 50;
        public static final int FORMAT_FLOAT = 52;

        private Util() {
        }

        /** Little endian, as the SIG formats are. */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] bytes, int format, int offset) {
            return readBigDecimalFromCharacteristic(bytes, format, offset, false);
        }

        /**
         * The value of the format at the offset; bigEndian reads vendor formats that send the most
         * significant byte first. SFLOAT and FLOAT special values (NaN, NRes, ±INFINITY) give null.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] bytes, int format, int offset, boolean bigEndian) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            switch (format) {
                case FORMAT_UINT8:
                    return BigDecimal.valueOf(bytes[offset] & 0xFF);
                case FORMAT_UINT16:
                    return BigDecimal.valueOf(buffer.getShort(offset) & 0xFFFF);
                case FORMAT_UINT32:
                    return BigDecimal.valueOf(buffer.getInt(offset) & 0xFFFFFFFFL);
                case FORMAT_SINT8:
                    return BigDecimal.valueOf(bytes[offset]);
                case FORMAT_SINT16:
                    return BigDecimal.valueOf(buffer.getShort(offset));
                case FORMAT_SINT32:
                    return BigDecimal.valueOf(buffer.getInt(offset));
                case FORMAT_SFLOAT:
                    return sfloat(buffer.getShort(offset) & 0xFFFF);
                case FORMAT_FLOAT:
                    return float32(buffer.getInt(offset));
                default:
                    throw new IllegalArgumentException("Unknown format " + format);
            }
        }

        /** 16-bit SFLOAT: a 4-bit exponent and a 12-bit mantissa, both signed. */
        static BigDecimal sfloat(int raw) {
            int mantissa = raw & 0x0FFF;
            if (mantissa >= 0x07FE && mantissa <= 0x0802) {
                return null;
            }
            if (mantissa >= 0x0800) {
                mantissa -= 0x1000;
            }
            int exponent = (raw >> 12) & 0x0F;
            if (exponent >= 0x08) {
                exponent -= 0x10;
            }
            return BigDecimal.valueOf(mantissa).scaleByPowerOfTen(exponent);
        }

        /** 32-bit FLOAT: an 8-bit exponent and a 24-bit mantissa, both signed. */
        static BigDecimal float32(int raw) {
            int mantissa = raw & 0x00FFFFFF;
            if (mantissa >= 0x007FFFFE && mantissa <= 0x00800002) {
                return null;
            }
            if (mantissa >= 0x00800000) {
                mantissa -= 0x01000000;
            }
            return BigDecimal.valueOf(mantissa).scaleByPowerOfTen(raw >> 24);
        }
    }

    /** The 7-byte Date Time: year (uint16), month, day, hours, minutes, seconds, in local time. */
    public static final class DateTime {
        private DateTime() {
        }

        public static byte[] get(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
                    (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)};
        }

        /** The date at the offset, or null when the bytes are too short or the date is unknown (year or month 0). */
        public static Date parseOrNull(int offset, byte[] bytes) {
            if (bytes == null || bytes.length < offset + 7) {
                return null;
            }
            int year = (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
            int month = bytes[offset + 2] & 0xFF;
            if (year == 0 || month == 0) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, bytes[offset + 3] & 0xFF, bytes[offset + 4] & 0xFF,
                    bytes[offset + 5] & 0xFF, bytes[offset + 6] & 0xFF);
            return calendar.getTime();
        }
    }

    /** The Current Time characteristic (0x2A2B): date time, day of week, 1/256 s, adjust reason. */
    public static final class CurrentTimeService {

        private CurrentTimeService() {
        }

        public static byte[] getCurrentTime() {
            Calendar now = Calendar.getInstance();
            byte[] time = new byte[10];
            System.arraycopy(DateTime.get(now.getTime()), 0, time, 0, 7);
            // Monday is 1 and Sunday 7.
            time[7] = (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
            time[8] = (byte) (now.get(Calendar.MILLISECOND) * 256 / 1000);
            time[9] = 0;
            return time;
        }
    }

    /** The Weight Scale service (0x181D) and its Weight Measurement (0x2A9D). */
    public static final class WeightService {

        public static final class Measurement extends BLEStandard.Measurement {
            private final Unit.Weight unit;
            private final BigDecimal unscaledWeight;
            private final BigDecimal weight;
            private BigDecimal bmi;
            private BigDecimal height;

            /** Flags: bit 0 imperial units, bit 1 time stamp, bit 2 user id, bit 3 BMI and height. */
            public Measurement(byte[] data) {
                super(data);
                int flags = data[0];
                boolean imperial = (flags & 0x01) != 0;
                unit = imperial ? Unit.Weight.Pounds : Unit.Weight.Kilograms;
                unscaledWeight = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_UINT16, 1);
                weight = unscaledWeight.multiply(new BigDecimal(imperial ? "0.01" : "0.005"));
                int offset = 3;
                if ((flags & 0x02) != 0) {
                    timestamp = DateTime.parseOrNull(offset, data);
                    offset += 7;
                }
                if ((flags & 0x04) != 0) {
                    offset += 1;
                }
                if ((flags & 0x08) != 0) {
                    bmi = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_UINT16, offset).movePointLeft(1);
                    BigDecimal rawHeight = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_UINT16, offset + 2);
                    // Metres at 0.001, or inches at 0.1 converted to metres.
                    height = imperial ? rawHeight.movePointLeft(1).multiply(new BigDecimal("0.0254")) : rawHeight.movePointLeft(3);
                }
            }

            public Unit.Weight getUnit() {
                return unit;
            }

            /** The weight as sent, before the unit's resolution is applied. */
            public BigDecimal getUnscaledWeight() {
                return unscaledWeight;
            }

            /** The weight in the measurement's unit. */
            public BigDecimal getWeight() {
                return weight;
            }

            public boolean getHasDate() {
                return hasTimestamp();
            }

            public Weight toRecord(Peripheral peripheral) {
                Weight record = new Weight(peripheral);
                record.setWeightWithUnit(weight, unit);
                record.setBmi(bmi);
                record.setHeight(height);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }
    }

    /** The Blood Pressure service (0x1810) and its Blood Pressure Measurement (0x2A35). */
    public static final class BloodPressureService {
        private static final BigDecimal MMHG_PER_KPA = new BigDecimal("7.50062");

        public static final class Measurement extends BLEStandard.Measurement {
            private final BigDecimal systolic;
            private final BigDecimal diastolic;
            private BigDecimal pulseRate;

            /** Flags: bit 0 kPa, bit 1 time stamp, bit 2 pulse rate, bit 3 user id, bit 4 status. */
            public Measurement(byte[] data) {
                super(data);
                int flags = data[0];
                boolean kpa = (flags & 0x01) != 0;
                systolic = mmHg(Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, 1), kpa);
                diastolic = mmHg(Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, 3), kpa);
                int offset = 7;
                if ((flags & 0x02) != 0) {
                    timestamp = DateTime.parseOrNull(offset, data);
                    offset += 7;
                }
                if ((flags & 0x04) != 0) {
                    pulseRate = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, offset);
                }
            }

            private static BigDecimal mmHg(BigDecimal value, boolean kpa) {
                return value == null || !kpa ? value : value.multiply(MMHG_PER_KPA).setScale(0, RoundingMode.HALF_UP);
            }

            public BigDecimal getSystolic() {
                return systolic;
            }

            public BigDecimal getDiastolic() {
                return diastolic;
            }

            public BigDecimal getPulseRate() {
                return pulseRate;
            }

            public Biometrics toRecord(Peripheral peripheral) {
                Biometrics record = new Biometrics(peripheral);
                record.setSystolic(systolic);
                record.setDiastolic(diastolic);
                record.setRestingHeartrate(pulseRate);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }
    }

    /** The Pulse Oximeter service (0x1822) and its PLX Spot-check Measurement (0x2A5E). */
    public static final class PulseOximeter {

        public static final class Measurement extends BLEStandard.Measurement {
            private final BigDecimal spo2;
            private final BigDecimal pulseRate;

            /** Flags: bit 0 time stamp; SpO2 and pulse rate are SFLOATs. */
            public Measurement(byte[] data) {
                super(data);
                spo2 = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, 1);
                pulseRate = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, 3);
                if ((data[0] & 0x01) != 0) {
                    timestamp = DateTime.parseOrNull(5, data);
                }
            }

            public BigDecimal getSpo2() {
                return spo2;
            }

            public BigDecimal getPulseRate() {
                return pulseRate;
            }

            public Biometrics toRecord(Peripheral peripheral) {
                Biometrics record = new Biometrics(peripheral);
                record.setSpo2(spo2);
                record.setRestingHeartrate(pulseRate);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }
    }

    /** The Health Thermometer service (0x1809) and its Temperature Measurement (0x2A1C). */
    public static final class HealthThermometer {

        public static final class Measurement extends BLEStandard.Measurement {
            private final BigDecimal temperature;
            private final Unit.Temperature unit;

            /** Flags: bit 0 Fahrenheit, bit 1 time stamp, bit 2 temperature type; the value is a FLOAT. */
            public Measurement(byte[] data) {
                super(data);
                unit = (data[0] & 0x01) != 0 ? Unit.Temperature.Fahrenheit : Unit.Temperature.Celsius;
                temperature = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_FLOAT, 1);
                if ((data[0] & 0x02) != 0) {
                    timestamp = DateTime.parseOrNull(5, data);
                }
            }

            public BigDecimal getTemperature() {
                return temperature;
            }

            public Unit.Temperature getUnit() {
                return unit;
            }

            public Biometrics toRecord(Peripheral peripheral) {
                Biometrics record = new Biometrics(peripheral);
                record.setTemperatureWithUnit(temperature, unit);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }
    }

    /** The Heart Rate service (0x180D) and its Heart Rate Measurement (0x2A37). */
    public static final class HeartRateService {

        public static final class Measurement {
            private Measurement() {
            }

            /** The beats per minute: a uint16 when flag bit 0 is set, else a uint8. */
            public static BigDecimal parse(byte[] data) {
                return Util.readBigDecimalFromCharacteristic(data, (data[0] & 0x01) != 0 ? Util.FORMAT_UINT16 : Util.FORMAT_UINT8, 1);
            }
        }
    }

    /** The Glucose service (0x1808): its Glucose Measurement (0x2A18) and Record Access Control Point (0x2A52). */
    public static final class Glucose {

        public static final class GlucoseReading extends BLEStandard.Measurement {
            private final int sequenceNumber;
            private BigDecimal mgdl;

            /**
             * Flags: bit 0 time offset, bit 1 concentration with type and sample location, bit 2
             * mol/L (else kg/L), bit 3 sensor status. The base time is followed by the offset in
             * minutes.
             */
            public GlucoseReading(byte[] data) {
                super(data);
                int flags = data[0];
                sequenceNumber = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_UINT16, 1).intValue();
                Date base = DateTime.parseOrNull(3, data);
                int offset = 10;
                if ((flags & 0x01) != 0) {
                    int minutes = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SINT16, offset).intValue();
                    base = base == null ? null : new Date(base.getTime() + minutes * 60_000L);
                    offset += 2;
                }
                timestamp = base;
                if ((flags & 0x02) != 0) {
                    BigDecimal concentration = Util.readBigDecimalFromCharacteristic(data, Util.FORMAT_SFLOAT, offset);
                    if (concentration != null) {
                        // kg/L to mg/dL is ×10^5; mol/L to mmol/L is ×10^3.
                        mgdl = (flags & 0x04) != 0
                                ? concentration.movePointRight(3).multiply(new BigDecimal("18.016"))
                                : concentration.movePointRight(5);
                    }
                }
            }

            public int getSequenceNumber() {
                return sequenceNumber;
            }

            /** The glucose in mg/dL, or null when the reading carries none. */
            public BigDecimal getBloodGlucose() {
                return mgdl;
            }

            /** A reading with a concentration above zero and a time. */
            public boolean isValid() {
                return mgdl != null && mgdl.signum() > 0 && timestamp != null;
            }

            public Diabetes toRecord(Peripheral peripheral) {
                Diabetes record = new Diabetes(peripheral);
                record.setBloodGlucose(mgdl);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }

        /** Commands of the Record Access Control Point. */
        public static final class RecordAccessControlPoint {
            public static final byte REPORT_STORED_RECORDS = 0x01;

            private RecordAccessControlPoint() {
            }

            /** Report the records whose sequence number is at least the given one. */
            public static byte[] getRecordsGreaterThanOrEqualCommand(int sequenceNumber) {
                return new byte[] {REPORT_STORED_RECORDS, 0x03, 0x01, (byte) sequenceNumber, (byte) (sequenceNumber >> 8)};
            }
        }
    }
}
