/*
 * Callback pair for delivering peripheral vital readings as text, or cancelling them.
 */
package com.selbevan.belnovel_package.listener;

public interface PeripheralDataListener {

    void updatePeripheralVitalData(String data);

    void cancelPeripheralVital();
}
