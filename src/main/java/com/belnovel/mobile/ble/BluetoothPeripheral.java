package com.belnovel.mobile.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Bluetooth-specific extension of {@link Peripheral}
 */
public final class BluetoothPeripheral extends Peripheral implements Comparable<BluetoothPeripheral> {

    /**
     * Every instance is tagged with the BT connection type, including catalog entries that Gson
     * builds from the JSON array.
     */
    public BluetoothPeripheral() {
        super(ConnectionType.BT);
    }

    /**
     * Retrieves a Peripheral from the catalog by its id
     *
     * @param id id of requested peripheral
     * @return Peripheral object if found in catalog; null if not found in catalog
     */
    public static BluetoothPeripheral getPeripheralForID(int id) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // This is a linear scan in catalog order. If two entries share an id, the first one wins.
        // It returns null when the catalog is empty.
        for (BluetoothPeripheral p : getSupportedPeripherals()) {
            if (p.getPeripheralID() == id) return p;
        }
        return null;
    }

    /**
     * Retrieves a list of peripherals in the catalog of the given type
     *
     * @param type type of peripherals requested
     * @return list of {@link BluetoothPeripheral}s found in catalog; empty list if none found in catalog
     */
    public static List<BluetoothPeripheral> getPeripheralsForType(PeripheralType type) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        List<BluetoothPeripheral> allPeripherals = getSupportedPeripherals();
        List<BluetoothPeripheral> peripheralsForType = new ArrayList<>();

        for (BluetoothPeripheral p : allPeripherals) {
            // Enum values are compared by identity. A null type selects only entries whose type is
            // also null.
            if (p.getType() == type) peripheralsForType.add(p);
        }
        return peripheralsForType;
    }

    /**
     * Retrieves the list of supported peripherals and peripheral options (drivers)
     *
     * @return unmodifiable list of {@link BluetoothPeripheral}s
     */
    public static List<BluetoothPeripheral> getSupportedPeripherals() {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }


        // The catalog loads lazily. The null check inside the class lock stops two threads that
        // both saw no list from loading it twice.
        if (peripherals == null || peripherals.isEmpty()) {
            synchronized (BluetoothPeripheral.class) {
                if (peripherals == null) {
                    loadPeripherals();
                }
            }
        }
        // Callers get a read-only view, so they cannot add or remove entries in the shared
        // catalog.
        return Collections.unmodifiableList(peripherals);
    }

    /**
     * Reads list of bluetooth peripherals from assets/json/bluetooth.json and adds the ones that are not disabled
     * to the internal list of supported peripherals
     */
    static void loadPeripherals() {

        // The list is filled before it is shared, so no caller sees part of it. If opening or
        // parsing throws an IOException, the catalog is left empty rather than null.
        List<BluetoothPeripheral> loaded = new ArrayList<>();
        try (InputStream htmlStream = BelnovelMobile.getApplicationContext().getAssets().open("json/bluetooth.json");
             JsonReader jsonReader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(htmlStream))) {
            // Each JSON object becomes one entry. Only entries flagged as disabled are left out
            // below.
            BluetoothPeripheral[] deviceArray = GsonUtil.getInstance().fromJson(jsonReader, BluetoothPeripheral[].class);

            for (BluetoothPeripheral peripheral : deviceArray) {
                if (!peripheral.isDisabled()) {
                    loaded.add(peripheral);
                }
            }
        } catch (IOException ioe) {
            BelnovelLog.e(ioe);
        }
        peripherals = loaded;
    }
    /**
     * Shared catalog for all callers. It is null until the first load.
     */
    private static volatile transient List<BluetoothPeripheral> peripherals;
    @Expose
    @SerializedName("broadcastingName")
    private String broadcastingName;
    @Expose
    @SerializedName("broadcastingServiceID")
    private String broadcastingServiceUUID;
    @Expose
    @SerializedName("readingServiceID")
    private String readingServiceUUID;
    @Expose
    @SerializedName("characteristicID")
    private String characteristicUUID;
    @Expose
    @SerializedName("requiresPairing")
    private Boolean requiresPairing;
    @Expose
    @SerializedName("options")
    private Integer options;
    @Expose
    @SerializedName("connectionTimeout")
    private Integer connectionTimeoutInterval;
    @Expose
    @SerializedName("readingTimeout")
    private Integer readingTimeoutInterval;
    @Expose
    @SerializedName("libVersion")
    private String version;
    // Instructions
    @Expose
    @SerializedName("pairingInstructions")
    private String pairingInstruction;
    @Expose
    @SerializedName("instructions")
    private String instruction;
    @Expose
    @SerializedName("readingInstructions")
    private String readingInstruction;
    /**
     * Compiled lazily from broadcastingName in getRegexPattern.
     */
    @Expose
    private Pattern regexPattern;

    // Default PIN is 000000
    @Expose
    private String pinString = "000000";

    /**
     * Set for peripherals that must be paired through the OS; used internally and not serialized
     */
    @Expose(serialize = false)
    @SerializedName("requiresOSPairing")
    boolean requiresOSPairing = false;

    @Override
    protected void copy(Peripheral p) {

        super.copy(p);

        // Throws ClassCastException if p is not a BluetoothPeripheral. Fields are copied by
        // reference, so the compiled Pattern is shared.
        BluetoothPeripheral bp = (BluetoothPeripheral)p;
        broadcastingName = bp.broadcastingName;
        broadcastingServiceUUID = bp.broadcastingServiceUUID;
        readingServiceUUID = bp.readingServiceUUID;
        characteristicUUID = bp.characteristicUUID;
        requiresPairing = bp.requiresPairing;
        options = bp.options;
        connectionTimeoutInterval = bp.connectionTimeoutInterval;
        readingTimeoutInterval = bp.readingTimeoutInterval;
        version = bp.version;
        pairingInstruction = bp.pairingInstruction;
        instruction = bp.instruction;
        readingInstruction = bp.readingInstruction;
        regexPattern = bp.regexPattern;
        pinString = bp.pinString;

    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BluetoothPeripheral;
    }

    String getBroadcastingName() {
        return this.broadcastingName;
    }

    UUID getBroadcastingService() {

        try {
            UUID uuid;

            // A 4-character value is taken as a 16-bit short code and expanded to a full Bluetooth
            // UUID. Anything else must be a full UUID string. Any failure, including a null field,
            // yields null.
            if (broadcastingServiceUUID.length() == 4) {
                uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(broadcastingServiceUUID).getUuid();
            } else {
                uuid = UUID.fromString(broadcastingServiceUUID);
            }

            return uuid;
        } catch (Exception ex) {
            return null;
        }
    }

    String getBroadcastingServiceUUID() {
        return broadcastingServiceUUID;
    }

    /**
     * Unlike the service getters, this one does not catch. A null field throws
     * NullPointerException, and a malformed string throws IllegalArgumentException.
     */
    UUID getCharacteristic() {

        UUID uuid;

        if (characteristicUUID.length() == 4) {
            uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
        } else {
            uuid = UUID.fromString(characteristicUUID);
        }
        return uuid;
    }

    String getCharacteristicUUID() {
        return this.characteristicUUID;
    }

    public Integer getConnectionTimeoutInterval() {
        return connectionTimeoutInterval;
    }

    public String getInstruction() {
        return instruction;
    }

    public Integer getOptions() {
        return this.options;
    }

    public String getPairingInstruction() {
        return pairingInstruction;
    }

    String getPinString() {
        return pinString;
    }

    public String getReadingInstruction() {
        return readingInstruction;
    }

    UUID getReadingService() {

        UUID uuid;

        try {
            // Same 4-character rule as the broadcasting service. A null or unparsable value
            // returns null.
            if (readingServiceUUID.length() == 4) {
                uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(readingServiceUUID).getUuid();
            } else {
                uuid = UUID.fromString(readingServiceUUID);
            }

            return uuid;
        } catch (Exception ex) {
            return null;
        }
    }

    String getReadingServiceUUID() {
        return this.readingServiceUUID;
    }

    public Integer getReadingTimeoutInterval() {
        return readingTimeoutInterval;
    }

    /**
     * Gets the pattern compiled from the broadcasting name, case-insensitive.
     * An empty pattern is used when no broadcasting name is set.
     *
     * @return The regex pattern.
     */
    public Pattern getRegexPattern() {
        // broadcastingName is compiled as a regex, so its special characters act as regex syntax.
        // An invalid expression throws PatternSyntaxException here. The empty pattern matches
        // inside any string, so with no name every non-null text matches.
        if (regexPattern == null) {
            if (broadcastingName != null) {
                regexPattern = Pattern.compile(broadcastingName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } else {
                regexPattern = Pattern.compile("");
            }
        }

        return regexPattern;
    }

    @SuppressWarnings("unchecked")
    ConcurrentHashMap<String, Object> getSessionData(String bluetoothDeviceAddress) {

        // Entries are keyed by device address. An address with no stored entry gives null.
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data = Session.getInstance().getDataForBluetoothPeripheralID(getPeripheralID());
        return data.get(bluetoothDeviceAddress);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Checks if text matches the pattern for this device
     *
     * @param text generally a bluetooth device's {@link android.bluetooth.BluetoothDevice#getName()} value
     * @return boolean indicator matches the pattern or not
     */
    public boolean matchesRegexPattern(String text) {

        // find() matches a substring rather than the whole text. For example, a name pattern "abc"
        // matches "My ABC-12" because matching ignores case.
        return text != null && getRegexPattern().matcher(text).find();
    }

    public Boolean requiresPairing() {
        return this.requiresPairing;
    }

    public void setPinString(String pinString) {
        this.pinString = pinString;
    }

    void setSessionData(String bluetoothDeviceAddress, ConcurrentHashMap<String, Object> data) {

        // The whole per-peripheral map is written back after the put, so the session holds the
        // updated map.
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> d = Session.getInstance().getDataForBluetoothPeripheralID(getPeripheralID());
        d.put(bluetoothDeviceAddress, data);
        Session.getInstance().setDataForBluetoothPeripheral(getPeripheralID(), d);
    }

    @Override
    public int compareTo(BluetoothPeripheral another) {

        // Peripheral 1001 is ordered before peripheral 1000

        if (this.getPeripheralID() == 1001 && another.getPeripheralID() == 1000) {
            return -1;
        }
        if (this.getPeripheralID() == 1000 && another.getPeripheralID() == 1001) {
            return 1;
        }
        // Otherwise the order is ascending by id. For example, 1002 against 1005 gives -3.
        return this.getPeripheralID() - another.getPeripheralID();
    }

    public enum BluetoothPeripheralOption {
        /**
         * The values are single bits. None is zero, so it sets no bit.
         */
        BluetoothPeripheralOptionNone(0x0000000),
        BluetoothPeripheralOptionConnectsAfterMeasurement(0x00000001);

        private final int option;
        BluetoothPeripheralOption(int option) {
            this.option = option;
        }

        public int getValue() {
            return option;
        }
    }
}
