package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/** UUIDs of the Bluetooth base: a 16-bit code "2A9D" stands for 00002a9d-0000-1000-8000-00805f9b34fb. */
public final class CompatBluetoothUuid {

    private CompatBluetoothUuid() {
    }

    public static UUID getUUIDfrom16BitCode(String code) {
        return UUID.fromString("0000" + code.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
    }

    public static ParcelUuid getParcelUUIDfrom16BitCode(String code) {
        return new ParcelUuid(getUUIDfrom16BitCode(code));
    }

    /** A 4-character 16-bit code or a full UUID. */
    public static UUID getUUIDfromString(String uuid) {
        return uuid.length() == 4 ? getUUIDfrom16BitCode(uuid) : UUID.fromString(uuid);
    }
}
