package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

/** Keeps each glucose meter's anchor: the sequence number from which its next read starts. */
public final class BLESharedPrefsManager {

    private static final String FILE = "belnovel_ble";

    private BLESharedPrefsManager() {
    }

    private static SharedPreferences preferences() {
        return BelnovelMobile.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 0, every record, for a device never read. */
    public static int getAnchorForDevice(String macAddress) {
        return preferences().getInt("anchor_" + macAddress, 0);
    }

    public static void saveAnchorForDevice(String macAddress, int anchor) {
        preferences().edit().putInt("anchor_" + macAddress, anchor).apply();
    }
}
