package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A peripheral represents a medical device. Peripherals will either be BT (Bluetooth),
 * SHEALTH (Samsung Health) or OCR.
 */
public abstract class Peripheral implements Serializable {

    /**
     * This app specifies the category of device represented by a <br>
     * {@code Peripheral} object. That information is acquired here.
     */
    public enum PeripheralType {
        /**
         * Serialized names equal the display names, except None, which displays as UNKNOWN.
         */
        @SerializedName("")
        None("UNKNOWN"),
        @SerializedName("Thermometer")
        Thermometer("Thermometer"),
        @SerializedName("Blood Pressure Monitor")
        BloodPressure("Blood Pressure Monitor"),
        @SerializedName("Heart Rate Monitor")
        HeartRate("Heart Rate Monitor"),
        @SerializedName("Glucose Meter")
        GlucoseMeter("Glucose Meter"),
        @SerializedName("Weight Scale")
        WeightScale("Weight Scale"),
        @SerializedName("Pulse Oximeter")
        PulseOximeter("Pulse Oximeter");

        final String name;

        PeripheralType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * name is the short code and longName the display text. OCR uses the same text for both.
     */
    public enum ConnectionType {
        BT("BT", "Bluetooth"),
        SHEALTH("SHEALTH", "Samsung Health"),
        OCR("OCR", "OCR");

        private final String name;
        private final String longName;

        private ConnectionType(String name, String longName) {
            this.name = name;
            this.longName = longName;
        }

        public String getLongName() {
            return longName;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Fixed so recompiling does not change it. Changing it makes previously serialized peripherals
     * fail to deserialize.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Returns a {@code Peripheral} object represented by the provided connection type and peripheral ID. <br>
     * {@code null} is returned if the provided parameters cannot return a valid {@code Peripheral}
     *
     * @param connectionType the unique connection for the peripheral
     * @param peripheralID   the unique ID for the peripheral
     * @return {@code Peripheral} the newly built {@code Peripheral} object or {@code null} if the <br>
     * peripheral description could not be found.
     */
    public static Peripheral getPeripheralForConnectionTypeAndId(String connectionType, int peripheralID) {
        // An ID of zero or below, or a null or empty connection type, returns null without
        // consulting PeripheralFactory.
        if (peripheralID > 0 && connectionType != null && !connectionType.isEmpty()) {
            return PeripheralFactory.getPeripheral(connectionType, peripheralID);
        }
        return null;
    }

    @Expose
    @SerializedName("id")
    private int peripheralID;

    @Expose
    @SerializedName("type")
    private PeripheralType peripheralType;
    @Expose
    @SerializedName("model")
    private String model;
    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;
    @Expose
    @SerializedName("peripheralImageURL")
    private String imageUrl;

    @Expose
    @SerializedName("disabled")
    private boolean disabled;

    /**
     * Carries no Gson annotations, unlike the fields above. It is set only by a constructor or
     * copy().
     */
    private ConnectionType connectionType = null;

    public Peripheral() {
    }

    public Peripheral(ConnectionType connType) {
        this.connectionType = connType;
    }

    /**
     * Copies all data from another {@code Peripheral} object into this object.
     *
     * @param peripheral the {@code Peripheral} to copy from
     */
    protected void copy(Peripheral peripheral) {
        // Shallow copy. Every field is a primitive, an enum or a String, so nothing mutable is
        // shared.
        this.peripheralID = peripheral.peripheralID;
        this.peripheralType = peripheral.peripheralType;
        this.model = peripheral.model;
        this.manufacturer = peripheral.manufacturer;
        this.imageUrl = peripheral.imageUrl;
        this.disabled = peripheral.disabled;
        this.connectionType = peripheral.connectionType;
    }

    /**
     * Two peripherals are equal when they have the same peripheral ID.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the ID is compared, so peripherals with the same ID but a different connection
        // type, model or disabled flag are equal.
        if (obj instanceof Peripheral) {
            Peripheral other = (Peripheral) obj;
            return other.peripheralID == this.peripheralID;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return peripheralID;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Returns a {@code String} containing the URL for the peripheral image
     *
     * @return String containing the URL for the peripheral image
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns a {@code String} containing the manufacturer of the peripheral
     *
     * @return String containing the manufacturer of the peripheral
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Returns a {@code String} containing the model of the peripheral
     *
     * @return String containing the model of the peripheral
     */
    public String getModel() {
        return model;
    }

    /**
     * Returns a {@code String} containing the name of the peripheral
     *
     * @return String containing the name of the peripheral
     */
    public String getName() {
        // Example: manufacturer "Maker" and model "M1" give "Maker M1". A null part prints as
        // "null".
        return manufacturer + " " + model;
    }

    /**
     * returns an {@code int} containing the unique peripheral ID
     *
     * @return int containing the peripheralID
     */
    public int getPeripheralID() {
        return peripheralID;
    }

    /**
     * returns a {@code String} containing the peripheral type.
     *
     * @return String containing the peripheral type name. If the type is not set,
     * the name of {@link PeripheralType#None} is returned.
     * @see PeripheralType#name
     */
    public String getPeripheralType() {
        return getType().getName();
    }

    /**
     * Returns the {@code PeripheralType} of the device
     *
     * @return {@code PeripheralType}
     */
    public PeripheralType getType() {
        // A type missing from the JSON, or one matching no serialized name, stays null and is
        // reported as None.
        return peripheralType == null ? PeripheralType.None : peripheralType;
    }

    /**
     * Returns whether or not the device is disabled
     *
     * @return {@code true} if the device is not available to connect with
     */
    public boolean isDisabled() {
        return disabled;
    }

}
