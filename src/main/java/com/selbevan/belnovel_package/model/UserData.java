/*
 * Keeps user unit settings and a peripheral history in one process-wide instance, which is
 * serialized to a private internal file. getInstance stores the given Context statically and tries
 * load. It creates a default instance only when nothing could be read. Each setter then calls
 * save, which rewrites the whole shared instance. The instance owns a RecordStore and a
 * most-recent-first list of up to three peripherals. When background Bluetooth is on, the
 * Bluetooth members of that list are pushed to PassiveBluetoothManager.
 */
package com.selbevan.belnovel_package.model;

import android.content.Context;
import android.util.Log;

import com.selbevan.belnovel.belnovel.model.RecordStore;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.PassiveBluetoothManager;
import com.belnovel.mobile.record.Unit;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Saveable user data container that can save to internal disk
 * @see Serializable
 */
@SuppressWarnings(value = {"unused", "FieldCanBeLocal"})
public class UserData implements Serializable {

    private static String FILE_NAME = "userdata";
    private static final int MAX_PERIPHERAL_HISTORY = 3;

    // Static and not serialized. It is set by each getInstance call, and load and save use it to
    // open the file, so getInstance must run before either can reach disk.
    private static Context context;

    // The shared instance, and the object that save writes, whichever instance a setter is called
    // on.
    private static UserData data = null;

    private final RecordStore recordStore;

    private final List<Peripheral> recentPeripherals;

    private boolean backgroundBluetoothPreference = false;
    private Unit.Glucose preferredGlucoseUnit;
    private Unit.Temperature preferredTemperatureUnit;
    private Unit.Weight preferredWeightUnit;

    // Deserialization skips constructors and field initializers, so these fields come back null
    // from a stored stream that lacks them. Their getters fill in the defaults lazily.
    private String unitPreference = "metric";
    private String glucoseUnit = "mg/dL";


    private UserData() {
        preferredGlucoseUnit = Unit.Glucose.MGDL;
        preferredTemperatureUnit = Unit.Temperature.Celsius;
        preferredWeightUnit = Unit.Weight.Kilograms;
        recordStore = new RecordStore();
        recentPeripherals = new ArrayList<>();

    }

    public static synchronized UserData getInstance(Context context) {
        UserData.context = context;
        // Once data is set, later calls skip the file and only refresh the stored Context.
        load();
        if (UserData.context == null) {
            Log.e("UserDataLog","Context is null");
        }
        else {
            Log.e("UserDataLog","Context is  not null");
        }
        if (data == null) {
            Log.e("UserDataLog","data is null");
            data = new UserData();
        }else{
            Log.e("UserDataLog","data is not null");
        }
        return data;
    }


    // The class lock keeps two saves from writing the file at once. Write failures are only
    // printed, so callers cannot tell whether a change reached disk.
    private synchronized static void save() {
        if (data != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
                oos.writeObject(data);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                        // Close failure is ignored
                    }
                }
            }
        }
    }

    // Any failure is logged and leaves data null, so getInstance builds defaults. This includes a
    // missing file on first launch and a stream written under another serialVersionUID.
    public static void load() {
        if (data == null) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(context.openFileInput(FILE_NAME));
                final Object stream = ois.readObject();
                if(stream != null && stream instanceof UserData) {
                    data = (UserData)stream;
                    data.recordStore.restore();
                }

            } catch (Exception e) {
                Log.w("Belnovel Mobile Sample", "Unable to load user data. If first launch, safely ignore.");
                e.printStackTrace();
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                        // Close failure is ignored
                    }
                }
            }
        }
    }


    public RecordStore getRecordStore() { return recordStore; }


    public Unit.Glucose getPreferredGlucoseUnit() {
        if (preferredGlucoseUnit == null)
            preferredGlucoseUnit = Unit.Glucose.MGDL;
        return preferredGlucoseUnit;
    }

    public void savePreferredGlucoseUnit(Unit.Glucose preferredGlucoseUnit) {
        // The unit setters lock recordStore and the peripheral methods lock recentPeripherals. The
        // file write itself is serialized by save's class lock.
        synchronized (recordStore) {
            this.preferredGlucoseUnit = preferredGlucoseUnit;
            save();
        }
    }
    
    // Any value other than metric (case-insensitive) selects pounds and Fahrenheit. The string is
    // not saved directly. When this is the shared instance, it reaches disk through the two unit
    // saves that follow.
    public void saveUnitPreference(String unitPreference) {
        this.unitPreference = unitPreference;
        if(unitPreference.equalsIgnoreCase("metric")) {
            UserData.getInstance(context).savePreferredWeightUnit(Unit.Weight.Kilograms);
            UserData.getInstance(context).savePreferredTemperatureUnit(Unit.Temperature.Celsius);
        } else {
            UserData.getInstance(context).savePreferredWeightUnit(Unit.Weight.Pounds);
            UserData.getInstance(context).savePreferredTemperatureUnit(Unit.Temperature.Fahrenheit);
        }
    }

    public String getUnitPreference() {
        if (unitPreference == null)
            unitPreference = "metric";
        return unitPreference;
    }

    public void saveGlucoseUnit(String glucoseChoice) {
        this.glucoseUnit = glucoseChoice;
        // Only the exact string mg/dL selects MGDL; any other value, including null, selects
        // MMOLL.
        if("mg/dL".equals(glucoseChoice)) {
            UserData.getInstance(context).savePreferredGlucoseUnit(Unit.Glucose.MGDL);
        } else {
            UserData.getInstance(context).savePreferredGlucoseUnit(Unit.Glucose.MMOLL);
        }
    }

    public String getGlucoseUnit() {
        if (glucoseUnit == null)
            glucoseUnit = "mg/dL";
        return glucoseUnit;
    }



    public Unit.Temperature getPreferredTemperatureUnit() {
        if (preferredTemperatureUnit == null)
            preferredTemperatureUnit = Unit.Temperature.Celsius;
        return preferredTemperatureUnit;
    }

    public void savePreferredTemperatureUnit(Unit.Temperature preferredTemperatureUnit) {
        synchronized (recordStore) {
            this.preferredTemperatureUnit = preferredTemperatureUnit;
            save();
        }
    }

    public Unit.Weight getPreferredWeightUnit() {
        if (preferredWeightUnit == null)
            preferredWeightUnit = Unit.Weight.Kilograms;
        return preferredWeightUnit;
    }

    public void savePreferredWeightUnit(Unit.Weight preferredWeightUnit) {
        synchronized (recordStore) {
            this.preferredWeightUnit = preferredWeightUnit;
            save();
        }
    }

    public void addRecentPeripheral(Peripheral peripheral) {
        synchronized (recentPeripherals) {
            // Removing first, by equals, moves an already listed peripheral to the front instead
            // of duplicating it. Adding D to [A, B, C] gives [D, A, B, C], and the loop trims C.
            // Adding B to the same list gives [B, A, C], with nothing trimmed.
            recentPeripherals.remove(peripheral);
            recentPeripherals.add(0, peripheral);
            int numToRemove = Math.max(0, recentPeripherals.size() - MAX_PERIPHERAL_HISTORY);
            for (int i = 0; i < numToRemove; i++) {
                recentPeripherals.remove(recentPeripherals.size() - 1);
            }
            save();
        }
        // Outside the lock, the passive scan set is replaced with the Bluetooth members of the
        // updated list.
        if (getBackgroundBluetoothPreference())
            PassiveBluetoothManager.getInstance().setPassivePeripherals( getRecentBluetoothPeripherals());
    }

    // Returns the live list itself, not a copy, so changes made by callers reach what save writes.
    public List<Peripheral> getRecentPeripherals() {
        synchronized (recentPeripherals) {
            return recentPeripherals;
        }

    }

    public void removeRecentPeripheral() {
        synchronized (recentPeripherals) {
            recentPeripherals.clear();
            PassiveBluetoothManager.getInstance().setPassivePeripherals(null);
            save();
        }
    }

    public void removeRecentPeripheral(Peripheral peripheral) {
        synchronized (recentPeripherals) {
            recentPeripherals.remove(peripheral);
            save();
        }
    }

    public boolean getBackgroundBluetoothPreference(){
       return  backgroundBluetoothPreference;
    }

    // Only stores the flag. The passive scan set is next updated when a peripheral is added or the
    // history is cleared.
    public void setBackgroundBluetoothPreference(boolean backgroundBluetoothPreference){
        synchronized (recentPeripherals) {
            this.backgroundBluetoothPreference = backgroundBluetoothPreference;
            save();
        }
    }


    public Set<BluetoothPeripheral> getRecentBluetoothPeripherals()
    {
        // Casts each peripheral whose connection type is BT to BluetoothPeripheral. The HashSet
        // drops duplicates by equals and loses the recency order.
        Set<BluetoothPeripheral> recentBluetoothPeripherals = new HashSet<>();
        for(Peripheral peripheral : getRecentPeripherals())
            if(peripheral.getConnectionType() == Peripheral.ConnectionType.BT)
                recentBluetoothPeripherals.add((BluetoothPeripheral)peripheral);

        return recentBluetoothPeripherals;
    }

    // Fixed so the saved file stays readable. A stream written under a different value fails to
    // load, and the defaults are used.
    private static final long serialVersionUID = 1L;

}
