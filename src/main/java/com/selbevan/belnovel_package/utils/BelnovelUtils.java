/*
 * Builds the two peripheral lists offered for a chosen measurement kind, and checks whether the
 * Bluetooth and location permissions are granted. getPeripheralModel reads recently used
 * peripherals from UserData and all supported ones from BluetoothPeripheral. It filters both lists
 * by type and removes supported entries whose model already appears among the recent ones. It then
 * sorts each list and stores both in a new PeripheralModel. isPermissionGranted stands apart and
 * only queries the given context.
 */
package com.selbevan.belnovel_package.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.selbevan.belnovel.belnovel.model.PeripheralModel;
import com.selbevan.belnovel_package.model.PeripheralType;
import com.selbevan.belnovel_package.model.UserData;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BelnovelUtils {

    /**
     * For a HeartRate request, heart rate, blood pressure and pulse oximeter devices all count as
     * matches; any other request keeps only devices of exactly that type. Example: a HeartRate
     * request with recent devices of types BloodPressure and Thermometer puts only the
     * BloodPressure one in pastList.
     */
    public static PeripheralModel getPeripheralModel(PeripheralType type, Context context) {
        PeripheralModel peripheralModel = new PeripheralModel();
        List<Peripheral> allPeripheralList = new ArrayList<>();
        // The supported peripherals are copied into a local list, so this method never changes the
        // list that getSupportedPeripherals returns.
        allPeripheralList.addAll(BluetoothPeripheral.getSupportedPeripherals());

        List<Peripheral> recentPeripherals = UserData.getInstance(context).getRecentPeripherals();
        ArrayList<Peripheral> pastList = new ArrayList<>();
        for (Peripheral p : recentPeripherals) {
            if (type.getBelnovelType() == Peripheral.PeripheralType.HeartRate) {
                if (p.getType() == Peripheral.PeripheralType.HeartRate || p.getType() == Peripheral.PeripheralType.BloodPressure || p.getType() == Peripheral.PeripheralType.PulseOximeter) {
                    pastList.add(p);
                }
            } else {
                if (p.getType() == type.getBelnovelType()) {
                    pastList.add(p);
                }
            }
        }
        // Supported peripherals whose model is not already among the recently used ones
        ArrayList<Peripheral> otherList = new ArrayList<>();
        for (Peripheral p : allPeripheralList) {
            if (type.getBelnovelType() == Peripheral.PeripheralType.HeartRate) {
                if (p.getType() == Peripheral.PeripheralType.HeartRate || p.getType() == Peripheral.PeripheralType.BloodPressure || p.getType() == Peripheral.PeripheralType.PulseOximeter) {
                    boolean found = false;
                    for (int i = 0; i < pastList.size(); i++) {
                        // Models are matched ignoring case, so "ABC" and "abc" count as the same
                        // device. The loop goes on scanning after a hit, but that does not change
                        // the result.
                        if (pastList.get(i).getModel().equalsIgnoreCase(p.getModel())) {
                            found = true;
                        }
                    }
                    if (!found)
                        otherList.add(p);
                }
            } else {
                if (p.getType() == type.getBelnovelType()) {
                    boolean found = false;
                    for (int i = 0; i < pastList.size(); i++) {
                        if (pastList.get(i).getModel().equalsIgnoreCase(p.getModel())) {
                            found = true;
                        }
                    }
                    if (!found)
                        otherList.add(p);
                }
            }
        }

        // Non-heart-rate lists are ordered alphabetically by name. The mixed heart rate list is
        // ordered by getPeripheralType instead, which groups devices of the same kind together.
        // Collections.sort is stable, so devices with equal keys keep their input order.
        if (type.getBelnovelType() != Peripheral.PeripheralType.HeartRate) {
            Collections.sort(otherList, (o1, o2) -> (o1.getName().compareTo(o2.getName())));
            Collections.sort(pastList, (o1, o2) -> (o1.getName().compareTo(o2.getName())));
        } else {
            Collections.sort(otherList, (o1, o2) -> (o1.getPeripheralType().compareTo(o2.getPeripheralType())));
            Collections.sort(pastList, (o1, o2) -> (o1.getPeripheralType().compareTo(o2.getPeripheralType())));
        }

        // The supported-but-not-recent devices become the filtered list, and the recent ones
        // become the past list.
        peripheralModel.setFilteredPeripheralList(otherList);
        peripheralModel.setFilteredPastPeripheralList(pastList);

        return peripheralModel;
    }

    public static boolean isPermissionGranted(Context context) {
        // && binds tighter than ||. The check passes when all five API 31 permissions are
        // granted, or when the four legacy Bluetooth and location permissions are; below API 31
        // the newer ones are never granted, so the legacy ones decide.
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

}
