/*
 * Intraday is a record of step counts over a time range, tied to the device that measured them,
 * and is meant to be turned into JSON and back by Gson through the @Expose and @SerializedName
 * names on each field. The constructor tags the record type in the Record superclass. Callers fill
 * it with a range, a device and a list of DataPoint entries, and getDataPointTotal adds their
 * values into one count. The three nested classes only hold values and render them as text.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Intraday
 * <p>
 * This class is used to represent an intraday summary.
 */
public class Intraday extends Record implements Serializable {

    /**
     * Starts as an empty list, so getDataPointTotal returns 0 and toString lists no points before
     * any setter runs. If setDataPoints is given null, both of those loops throw
     * NullPointerException.
     */
    @Expose
    @SerializedName("data_points")
    private List<DataPoint> dataPoints = new ArrayList<>();

    @Expose
    @SerializedName("intraday_device")
    private IntradayDevice intradayDevice;

    @Expose
    @SerializedName("range")
    private IntradayRange range;

    @Expose
    @SerializedName("type")
    private final String type = "steps";

    @Expose
    @SerializedName("unit")
    private final String unit = "count";

    public Intraday() {
        // Sets RecordType.Intraday in the superclass so that code working with a plain Record can
        // tell which kind it holds.
        super.setRecordType(RecordType.Intraday);
    }

    /**
     * Casts each value to Integer and unboxes it. A value of any other type throws
     * ClassCastException, and a null value throws NullPointerException. The sum is an int, so it
     * wraps past Integer.MAX_VALUE. For example, values 120, 0 and 45 give 165.
     */
    public int getDataPointTotal() {
        int total = 0;

        for (DataPoint dp : dataPoints) {
            total += (Integer) dp.getValue();
        }

        return total;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public IntradayDevice getIntradayDevice() {
        return intradayDevice;
    }

    public IntradayRange getRange() {
        return range;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * this record.
     */
    public void setDataPoints(List<DataPoint> data_points) {
        this.dataPoints = data_points;
    }

    public void setIntradayDevice(IntradayDevice d) {
        this.intradayDevice = d;
    }

    public void setRange(IntradayRange r) {
        this.range = r;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Intraday{");
        sb.append("range=").append(this.range);
        sb.append(", intradayDevice=").append(this.intradayDevice);
        sb.append(", type='").append(type).append('\'');
        sb.append(", unit='").append(unit).append('\'');

        // Each point is appended as its own "dataPoint=" entry, so the text grows with the number
        // of points.
        for (Intraday.DataPoint datapoint : dataPoints) {
            sb.append(", dataPoint=").append(datapoint);
        }

        sb.append('}');
        return sb.toString();
    }

    /**
     * The constructor takes start before end, though the fields are declared end first. The JSON
     * names are "start" and "end".
     */
    public static final class IntradayRange implements Serializable {

        @Expose
        @SerializedName("end")
        private ZonedDateTime endTime;

        @Expose
        @SerializedName("start")
        private ZonedDateTime startTime;

        public IntradayRange(ZonedDateTime start, ZonedDateTime end) {
            this.startTime = start;
            this.endTime = end;
        }

        public ZonedDateTime getEndTime() {
            return endTime;
        }

        public ZonedDateTime getStartTime() {
            return startTime;
        }

        public void setEndTime(ZonedDateTime endTime) {
            this.endTime = endTime;
        }

        public void setStartTime(ZonedDateTime startTime) {
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("IntradayRange{");
            sb.append("startTime=").append(startTime);
            sb.append(", endTime=").append(endTime);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Has no setters, so values are fixed once built, apart from what Gson writes into the fields
     * when it reads JSON.
     */
    public static final class IntradayDevice implements Serializable {

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("manufacturer")
        private String manufacturer;

        @Expose
        @SerializedName("model")
        private String model;

        @Expose
        @SerializedName("software_version")
        private String softwareVersion;

        @Expose
        @SerializedName("type")
        private String type;

        public IntradayDevice() {
        }

        /**
         * The arguments come in the order id, manufacturer, model, type, softwareVersion, which
         * differs from the order the fields are declared in.
         */
        public IntradayDevice(String id, String manufacturer, String model, String type, String softwareVersion) {
            this.id = id;
            this.manufacturer = manufacturer;
            this.model = model;
            this.type = type;
            this.softwareVersion = softwareVersion;
        }

        public String getId() {
            return id;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("IntradayDevice{");
            sb.append("id='").append(id).append('\'');
            sb.append(", manufacturer='").append(manufacturer).append('\'');
            sb.append(", model='").append(model).append('\'');
            sb.append(", type='").append(type).append('\'');
            sb.append(", softwareVersion='").append(softwareVersion).append('\'');
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * value is typed Object and may hold anything, but getDataPointTotal only accepts Integer
     * values.
     */
    public static class DataPoint implements Serializable {

        @Expose
        @SerializedName("end")
        private ZonedDateTime endTime;

        @Expose
        @SerializedName("record_id")
        private String recordId;

        @Expose
        @SerializedName("start")
        private ZonedDateTime startTime;

        @Expose
        @SerializedName("value")
        private Object value;

        /**
         * Leaves every field null, so toString prints "null" for each of them.
         */
        public DataPoint() {
        }

        public DataPoint(String recordId, ZonedDateTime startTime, ZonedDateTime endTime, Object value) {
            this.recordId = recordId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.value = value;
        }

        public ZonedDateTime getEndTime() {
            return endTime;
        }

        public String getRecordId() {
            return recordId;
        }

        public ZonedDateTime getStartTime() {
            return startTime;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("DataPoint{");
            sb.append("recordId='").append(recordId).append('\'');
            sb.append(", startTime=").append(startTime);
            sb.append(", endTime=").append(endTime);
            sb.append(", value=").append(value);
            sb.append('}');
            return sb.toString();
        }
    }
}
