/*
 * Wraps Android bonding in a Completable: an already bonded device completes at once. Otherwise it
 * registers a bond-state receiver, starts bonding and leaves completion to that receiver,
 * resubscribing up to maxRetryCount times on error.
 */
package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter

import com.belnovel.mobile.BelnovelMobile

import io.reactivex.Completable

fun BluetoothDevice.createRxBond(context:Context = BelnovelMobile.getApplicationContext(), maxRetryCount:Long = 1): Completable {
    try {
        // Reading bondState without Bluetooth permission throws SecurityException, which is turned
        // into an InvalidPermissions error.
        if (this.bondState == BluetoothDevice.BOND_BONDED)
            return Completable.complete()
    }catch (e:SecurityException)
    {
        return Completable.error(BelnovelBluetoothException(BluetoothError.InvalidPermissions, cause = e))
    }

    return Completable.create {
        if (it.isDisposed)
            return@create
        val receiver = RxBondingReceiver(this, it)
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Registering before createBond ensures no bond-state broadcast is missed.
        context.registerReceiver(receiver, filter)

        try {
            // A refused request sends no broadcast, so it fails here.
            if (!createBond())
                it.onError(BelnovelBluetoothException(BluetoothError.PairingFailure, "Bonding could not start"))
        } catch (e: SecurityException) {
            it.onError(BelnovelBluetoothException(BluetoothError.InvalidPermissions, cause = e))
        }

        // Each retry runs this block again with a fresh receiver, and this unregisters it when the
        // emitter ends or is disposed.
        it.setCancellable {
            context.unregisterReceiver(receiver)
        }
    }.retry(maxRetryCount)
}
