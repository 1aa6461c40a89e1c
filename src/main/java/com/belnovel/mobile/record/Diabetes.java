/*
 * Holds a glucose reading with an optional event tag as a Record of type diabetes. Unit conversion
 * goes through Unit, so the stored value stays in mg/dL.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** A blood glucose reading; the glucose is kept in mg/dL. */
public class Diabetes extends Record {

    /**
     * Each event serializes as its lower-case name, such as exercise.
     */
    public enum Event {
        @SerializedName("none")
        NONE,
        @SerializedName("exercise")
        EXERCISE,
        @SerializedName("sick")
        SICK,
        @SerializedName("medication")
        MEDICATION,
        @SerializedName("other")
        OTHER
    }

    @Expose
    @SerializedName("blood_glucose")
    private BigDecimal bloodGlucose;

    @Expose
    @SerializedName("event")
    private Event event;

    public Diabetes() {
        setRecordType(RecordType.Diabetes);
    }

    public Diabetes(Peripheral peripheral) {
        super(peripheral);
        setRecordType(RecordType.Diabetes);
    }

    public BigDecimal getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(BigDecimal bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    /**
     * A null glucose stays null; asked for in mmol/L, 180 mg/dL gives 9.991119.
     */
    public BigDecimal getBloodGlucoseWithUnit(Unit.Glucose unit) {
        return Unit.fromMgdl(bloodGlucose, unit);
    }

    /**
     * mmol/L input is multiplied by 18.016 without rounding, so 5.5 is stored as 99.0880.
     */
    public void setBloodGlucoseWithUnit(BigDecimal bloodGlucose, Unit.Glucose unit) {
        this.bloodGlucose = Unit.toMgdl(bloodGlucose, unit);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
