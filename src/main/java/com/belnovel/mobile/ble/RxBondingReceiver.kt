package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.CompletableEmitter

/** Completes the bond request when the device is bonded, and fails it when bonding ends without a bond. */
internal class RxBondingReceiver(private val device: BluetoothDevice, private val emitter: CompletableEmitter) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val changed: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        if (changed?.address != device.address) return
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
            BluetoothDevice.BOND_BONDED -> emitter.onComplete()
            BluetoothDevice.BOND_NONE -> emitter.onError(BelnovelBluetoothException(BluetoothError.PairingFailure, "Bonding failed"))
        }
    }
}
