package com.belnovel.mobile;

import com.belnovel.mobile.ble.BluetoothPeripheral;

/** Finds a catalogued peripheral by its connection type and id. */
final class PeripheralFactory {

    private PeripheralFactory() {
    }

    /** Only Bluetooth peripherals have a catalog (licensed, as BluetoothPeripheral's calls are). */
    static Peripheral getPeripheral(String connectionType, int peripheralID) {
        return Peripheral.ConnectionType.BT.getName().equals(connectionType) ? BluetoothPeripheral.getPeripheralForID(peripheralID) : null;
    }
}
