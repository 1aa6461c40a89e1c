/*
 * Converts readings between the units the app shows and the units records store: mg/dL, Celsius
 * and kilograms. Each method passes null through and returns its input unchanged when the unit is
 * already the stored one. Divisions round half-up to SCALE places, while multiplications keep full
 * precision.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** The units a reading can be shown in; toString gives the unit's symbol. */
public final class Unit {

    /** mg/dL per mmol/L of glucose (molar mass 180.16 g/mol). */
    static final BigDecimal MGDL_PER_MMOLL = new BigDecimal("18.016");
    static final BigDecimal POUNDS_PER_KILOGRAM = new BigDecimal("2.20462262");
    /**
     * Decimal places of every division result; for example, 180 / 18.016 gives 9.991119.
     */
    private static final int SCALE = 6;

    private Unit() {
    }

    public enum Glucose {
        MGDL("mg/dL"), MMOLL("mmol/L");

        private final String symbol;

        Glucose(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    public enum Temperature {
        Celsius("°C"), Fahrenheit("°F");

        private final String symbol;

        Temperature(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    public enum Weight {
        Kilograms("kg"), Pounds("lb");

        private final String symbol;

        Weight(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    /**
     * Because toMgdl does not round, a round trip can drift: 180 becomes 9.991119, which
     * multiplies back to 179.999999904.
     */
    static BigDecimal fromMgdl(BigDecimal mgdl, Glucose unit) {
        return mgdl == null || unit == Glucose.MGDL ? mgdl : mgdl.divide(MGDL_PER_MMOLL, SCALE, RoundingMode.HALF_UP);
    }

    static BigDecimal toMgdl(BigDecimal value, Glucose unit) {
        return value == null || unit == Glucose.MGDL ? value : value.multiply(MGDL_PER_MMOLL);
    }

    /**
     * Multiplies by 9 before dividing by 5, so only one rounding happens: 20 gives 68.000000.
     */
    static BigDecimal fromCelsius(BigDecimal celsius, Temperature unit) {
        return celsius == null || unit == Temperature.Celsius ? celsius
                : celsius.multiply(BigDecimal.valueOf(9)).divide(BigDecimal.valueOf(5), SCALE, RoundingMode.HALF_UP).add(BigDecimal.valueOf(32));
    }

    /**
     * Subtracts 32 first, then scales: 212 °F gives 180 × 5 / 9 = 100.000000.
     */
    static BigDecimal toCelsius(BigDecimal value, Temperature unit) {
        return value == null || unit == Temperature.Celsius ? value
                : value.subtract(BigDecimal.valueOf(32)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(9), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The product keeps every decimal; for example, 2 kg gives 4.40924524.
     */
    static BigDecimal fromKilograms(BigDecimal kilograms, Weight unit) {
        return kilograms == null || unit == Weight.Kilograms ? kilograms : kilograms.multiply(POUNDS_PER_KILOGRAM);
    }

    static BigDecimal toKilograms(BigDecimal value, Weight unit) {
        return value == null || unit == Weight.Kilograms ? value : value.divide(POUNDS_PER_KILOGRAM, SCALE, RoundingMode.HALF_UP);
    }
}
