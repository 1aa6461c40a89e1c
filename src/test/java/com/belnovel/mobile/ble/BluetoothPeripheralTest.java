/*
 * Checks the natural ordering of BluetoothPeripheral. The entries here are built from JSON that
 * holds only an id. They sort in ascending id order, except that 1001 sorts before 1000, and
 * compareTo between those two returns exactly 1 and -1.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;

import com.belnovel.common.GsonUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BluetoothPeripheralTest {

    /**
     * Gson fills only the id field, so the ordering here can depend on nothing but the id.
     */
    private static BluetoothPeripheral peripheral(int id) {
        return GsonUtil.getInstance().fromJson("{\"id\":" + id + "}", BluetoothPeripheral.class);
    }

    @Test
    public void peripheral1001SortsBefore1000AndTheRestByIdEitherWay() {
        List<BluetoothPeripheral> sorted = new ArrayList<>(Arrays.asList(peripheral(1000), peripheral(7), peripheral(1001), peripheral(3)));
        Collections.sort(sorted);
        List<Integer> ids = new ArrayList<>();
        sorted.forEach(p -> ids.add(p.getPeripheralID()));
        assertEquals(Arrays.asList(3, 7, 1001, 1000), ids);
        assertEquals(1, peripheral(1000).compareTo(peripheral(1001)));
        assertEquals(-1, peripheral(1001).compareTo(peripheral(1000)));
    }
}
