/*
 * A Record of type routine that carries a step count; SHealthManager fills it from Samsung Health
 * entries and uses zero when a count is missing.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** A day's activity summary. */
public class Routine extends Record {

    @Expose
    @SerializedName("steps")
    private BigDecimal steps;

    /**
     * Both constructors set the routine type, so the record serializes with record_type routine.
     */
    public Routine() {
        setRecordType(RecordType.Routine);
    }

    public Routine(Peripheral peripheral) {
        super(peripheral);
        setRecordType(RecordType.Routine);
    }

    public BigDecimal getSteps() {
        return steps;
    }

    public void setSteps(BigDecimal steps) {
        this.steps = steps;
    }
}
