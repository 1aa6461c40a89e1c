package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Record
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Branches are checked in order. A disconnect that is wrapped as the cause is only logged at debug
 * level, even if the wrapper is an UndeliverableException. Each error inside a CompositeException
 * is logged separately.
 */
internal val errorHandler = Consumer<Throwable> { e ->
    when {
        e.cause is BleDisconnectedException -> {
            BelnovelLog.d("An unexpected device disconnection occurred: " +
                    (e.cause as BleDisconnectedException).message)
        }
        e is UndeliverableException -> {
            BelnovelLog.d("An error was not deliverable: " + e.message)
            BelnovelLog.e(e)
        }
        e is CompositeException -> {
            e.exceptions.forEach { e1 -> BelnovelLog.e(e1, "Uncaught error.") }
        }
        else -> {
            BelnovelLog.w(e, "Uncaught error.")
        }
    }
}

/**
 * Resumes when the bond subscription signals success and rethrows its error. Cancelling the
 * coroutine disposes the bond subscription.
 */
private suspend fun BluetoothDevice.pairWithOS(context: Context, maxRetryCount: Long = 1) = suspendCancellableCoroutine<Unit> {
    val subscription = createRxBond(context, maxRetryCount)
            .subscribe({
                it.resume(Unit)
            }, { err ->
                    it.resumeWithException(err)
            })

    it.invokeOnCancellation {
        if (!subscription.isDisposed) {
            subscription.dispose()
        }
    }
}

/**
 * Turns the listener callbacks into a suspend call: onSuccess resumes with a copy of the records,
 * and onFail rethrows the given exception.
 */
internal suspend fun BluetoothOperationDriver.suspend(): List<Record> {
    return suspendCancellableCoroutine {
        val o = object : BluetoothOperationListener {
            override fun onFail(bluetoothController: BluetoothOperationDriver, bluetoothErrorCode: BelnovelBluetoothException) {
                it.resumeWithException(bluetoothErrorCode)
            }

            override fun onSuccess(bluetoothController: BluetoothOperationDriver, records: List<Record>) {
                it.resume(records.toList())
            }
        }

        // Registered before performOperation, so a cancellation during the operation still reaches
        // cancelOperation.
        it.invokeOnCancellation { cancelOperation() }

        try {
            performOperation(o)
        } catch (e : Throwable) {
            // A throw from performOperation itself surfaces as a CommunicationFailure, with the
            // original kept as cause.
            it.resumeWithException(BelnovelBluetoothException(BluetoothError.CommunicationFailure, cause = e))
        }
    }
}
