/*
 * Holds one set of vital-sign readings as a Record whose record_type is biometrics, so that value
 * in JSON maps back to this class. Every value is a nullable BigDecimal. Only temperature has unit
 * handling: it goes through Unit, so the stored value stays in Celsius whatever unit the caller
 * works in.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** Blood pressure, heart rate, SpO2 and temperature readings; temperature is kept in °C. */
public class Biometrics extends Record {

    @Expose
    @SerializedName("systolic")
    private BigDecimal systolic;

    @Expose
    @SerializedName("diastolic")
    private BigDecimal diastolic;

    @Expose
    @SerializedName("resting_heartrate")
    private BigDecimal restingHeartrate;

    @Expose
    @SerializedName("min_heartrate")
    private BigDecimal minHeartRate;

    @Expose
    @SerializedName("max_heartrate")
    private BigDecimal maxHeartRate;

    @Expose
    @SerializedName("median_heartrate")
    private BigDecimal medianHeartRate;

    @Expose
    @SerializedName("spo2")
    private BigDecimal spo2;

    @Expose
    @SerializedName("temperature")
    private BigDecimal temperature;

    /**
     * Both constructors set the record type, so a record built either way serializes with
     * record_type biometrics.
     */
    public Biometrics() {
        setRecordType(RecordType.Biometrics);
    }

    /**
     * The peripheral goes to the base record, marking which device the readings came from.
     */
    public Biometrics(Peripheral peripheral) {
        super(peripheral);
        setRecordType(RecordType.Biometrics);
    }

    public BigDecimal getSystolic() {
        return systolic;
    }

    public void setSystolic(BigDecimal systolic) {
        this.systolic = systolic;
    }

    public BigDecimal getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(BigDecimal diastolic) {
        this.diastolic = diastolic;
    }

    public BigDecimal getRestingHeartrate() {
        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate) {
        this.restingHeartrate = restingHeartrate;
    }

    public BigDecimal getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(BigDecimal minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public BigDecimal getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(BigDecimal maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public BigDecimal getMedianHeartRate() {
        return medianHeartRate;
    }

    public void setMedianHeartRate(BigDecimal medianHeartRate) {
        this.medianHeartRate = medianHeartRate;
    }

    public BigDecimal getSpo2() {
        return spo2;
    }

    public void setSpo2(BigDecimal spo2) {
        this.spo2 = spo2;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public void setTemperature(BigDecimal temperature) {
        this.temperature = temperature;
    }

    /**
     * Converts on each call and leaves the stored value unchanged; a null temperature stays null.
     * For example, 37 °C asked for in Fahrenheit gives 98.600000.
     */
    public BigDecimal getTemperatureWithUnit(Unit.Temperature unit) {
        return Unit.fromCelsius(temperature, unit);
    }

    /**
     * Converts before storing, rounding half-up to six decimals: 100 °F is stored as 37.777778,
     * and Celsius input is kept as given.
     */
    public void setTemperatureWithUnit(BigDecimal temperature, Unit.Temperature unit) {
        this.temperature = Unit.toCelsius(temperature, unit);
    }
}
