/*
 * Checks that SHealth subscriptions drive two WorkManager unique works,
 * "belnovel_shealth_subscription" and "belnovel_shealth_reconciliation". The public subscribe call
 * is refused with PackageAccessException, while addSubscriptions stores both subscriptions and
 * starts both works. Removing them one at a time keeps the subscription work running until the
 * last one goes; then it succeeds and reconciliation is cancelled.
 */
package com.belnovel.mobile.shealth

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belnovel.mobile.SdkTestHost
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.shealth.SHealthSubscription.SHealthHistoricalSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SHealthSubscriptionsTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * single() also requires exactly one WorkInfo under the name, throwing on none or several.
     */
    private fun state(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().state

    private fun awaitState(name: String, wanted: WorkInfo.State) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds; on
        // timeout the assertEquals below fails showing both states.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (state(name) == wanted) return
            Thread.sleep(10)
        }
        assertEquals(wanted, state(name))
    }

    @Test
    fun subscribingStartsBothWorkersAndTheLastUnsubscribeEndsThem() {
        SdkTestHost.start().use {
            val manager = SHealthManager.getInstance(context)
            val routine = SHealthSubscription(SHealthHistoricalSet.ROUTINE)
            val fitness = SHealthSubscription(SHealthHistoricalSet.FITNESS)
            assertThrows(PackageAccessException::class.java) { manager.subscribe(setOf(routine)) }

            // Behind the licence check.
            manager.addSubscriptions(setOf(routine, fitness))
            assertEquals(setOf(routine, fitness), manager.component.dataStore.subscriptions.value)
            // Only "not finished" is required, so enqueued and running both pass.
            assertFalse(state("belnovel_shealth_reconciliation").isFinished)
            awaitState("belnovel_shealth_subscription", WorkInfo.State.RUNNING)

            manager.removeSubscription(routine)
            // Read at once without waiting: with fitness still subscribed the work keeps running.
            assertEquals(WorkInfo.State.RUNNING, state("belnovel_shealth_subscription"))
            manager.removeSubscription(fitness)
            awaitState("belnovel_shealth_subscription", WorkInfo.State.SUCCEEDED)
            awaitState("belnovel_shealth_reconciliation", WorkInfo.State.CANCELLED)
        }
    }
}
