/*
 * A Record of type weight holding weight, BMI and height. Only weight has unit handling:
 * setWeightWithUnit converts to kilograms before storing.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** A weight reading; the weight is kept in kilograms. */
public class Weight extends Record {

    @Expose
    @SerializedName("weight")
    private BigDecimal weight;

    @Expose
    @SerializedName("bmi")
    private BigDecimal bmi;

    @Expose
    @SerializedName("height")
    private BigDecimal height;

    public Weight() {
        setRecordType(RecordType.Weight);
    }

    public Weight(Peripheral peripheral) {
        super(peripheral);
        setRecordType(RecordType.Weight);
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * Converts on read without rounding: 70 kg in pounds is 154.32358340, and null stays null.
     */
    public BigDecimal getWeightWithUnit(Unit.Weight unit) {
        return Unit.fromKilograms(weight, unit);
    }

    /**
     * Pounds are divided with six-place half-up rounding, so 154.32358340 lb is stored as
     * 70.000000.
     */
    public void setWeightWithUnit(BigDecimal weight, Unit.Weight unit) {
        this.weight = Unit.toKilograms(weight, unit);
    }

    public BigDecimal getBmi() {
        return bmi;
    }

    public void setBmi(BigDecimal bmi) {
        this.bmi = bmi;
    }

    public BigDecimal getHeight() {
        return height;
    }

    public void setHeight(BigDecimal height) {
        this.height = height;
    }
}
