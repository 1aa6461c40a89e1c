package com.belnovel.mobile;

/** Finds a catalogued peripheral by its connection type and id. */
final class PeripheralFactory {

    private PeripheralFactory() {
    }

    /** No connection type has a catalog in the build yet, so nothing is found. */
    static Peripheral getPeripheral(String connectionType, int peripheralID) {
        return null;
    }
}
