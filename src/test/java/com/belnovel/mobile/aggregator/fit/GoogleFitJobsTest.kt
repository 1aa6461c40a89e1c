/*
 * Runs the fitness aggregator delegate under Robolectric against a cleared fitness store and a
 * local API server. The tests grant data types, insert data points, then subscribe, fetch history
 * or unsubscribe. They check what the server stored, what records the listener collected in heard,
 * and the WorkManager jobs tagged for the delegate. setUp installs the delegate and listener on
 * BelnovelFitManager after a session has started. Delayed jobs are released through the
 * WorkManager test driver, and asynchronous results are polled with awaitUntil, which also runs
 * the main looper.
 */
package com.belnovel.mobile.aggregator.fit

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnovel.mobile.SdkTestHost
import com.belnovel.mobile.Session
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.record.Record
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.FitnessStore
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import acme.AcmeApiServer
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleFitJobsTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: AcmeApiServer
    private lateinit var delegate: FitAggregatorDelegate
    /**
     * Records the listener receives, in arrival order, kept apart from what the server stored.
     */
    private val heard = mutableListOf<Record>()
    // The manager holds its listener weakly, so the test keeps it.
    private val listener = object : AggregatorManager.AggregatorListener {
        override fun onRecords(records: List<Record>) {
            heard += records
        }

        override fun onException(exception: AggregatorException) {}
    }

    @Before
    fun setUp() {
        // The server collects the uploaded records that records() reads back; tearDown closes it.
        server = SdkTestHost.start()
        Session.getInstance().startSession(SdkTestHost.USER)
        // The store is reached through a shared instance, so it is cleared to keep an earlier
        // test's points out of this one.
        FitnessStore.getInstance().clear()
        // What BelnovelFitInitializer installs before its licensed subscribe call.
        delegate = FitAggregatorDelegate(context)
        BelnovelFitManager.delegate = delegate
        BelnovelFitManager.listener = listener
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Grants the given data types to the extension account through a throwaway activity, ahead of
     * inserting or subscribing.
     */
    private fun grant(vararg types: DataType) =
        GoogleSignIn.requestPermissions(Robolectric.buildActivity(FragmentActivity::class.java).get(), 0,
            GoogleSignIn.getAccountForExtension(context, FitnessOptions.builder().build()),
            FitnessOptions.builder().apply { types.forEach { addDataType(it) } }.build())

    /**
     * Writes one data set with one point per value. The first point starts at hour:00 local time,
     * daysAgo days back, and each later point starts a minute after the one before and lasts one
     * second. For 1000f and 2500f today at the default hour, the points fall at 08:00 and 08:01.
     * Integer fields such as steps get the value truncated by toInt, while other fields keep the
     * float.
     */
    private fun insert(type: DataType, daysAgo: Long, field: Field, vararg values: Float, hour: Int = 8) {
        val source = DataSource.Builder().setAppPackageName("com.example.scale").setDataType(type).setStreamName("app").build()
        val time = LocalDate.now().minusDays(daysAgo).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val dataSet = DataSet.builder(source).apply {
            values.forEachIndexed { i, value ->
                val point = DataPoint.builder(source).setTimeInterval(time + i * 60_000, time + i * 60_000 + 1000, TimeUnit.MILLISECONDS)
                add(if (field.format == Field.FORMAT_INT32) point.setField(field, value.toInt()).build() else point.setField(field, value).build())
            }
        }.build()
        Fitness.getHistoryClient(context, GoogleSignIn.getAccountForExtension(context, FitnessOptions.builder().build())).insertData(dataSet)
    }

    /**
     * Tries up to 500 rounds: run what is queued on the main looper, test the condition, then
     * sleep 10 ms. Idling first lets callbacks posted by the code under test take effect before
     * the check. After about five seconds plus idling time it throws.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Server-side records of the org1/user1 account whose record_type matches, as JSON objects.
     */
    private fun records(type: String) = server.records("org1", "user1").filter { it.get("record_type").asString == type }

    /**
     * Waits until at least one delegate job is ENQUEUED, then marks the initial delay met for
     * every job enqueued at that moment so they run now. Jobs enqueued later stay waiting. The !!
     * fails if the WorkManager test setup is absent.
     */
    private fun runDelayedFitWork() {
        awaitUntil { WorkManager.getInstance(context).getWorkInfosByTag(FitAggregatorDelegate.FIT_WORK_TAG).get().any { it.state == WorkInfo.State.ENQUEUED } }
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        WorkManager.getInstance(context).getWorkInfosByTag(FitAggregatorDelegate.FIT_WORK_TAG).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { driver.setInitialDelayMet(it.id) }
    }

    @Test
    fun requestedTypesAreGrantedAndReportedPerType() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Stays null until the delegate calls back with its per-type grant map.
        var results: Map<DataType, Boolean>? = null

        delegate.requestPermissions(activity.get(), setOf(DataType.TYPE_WEIGHT, DataType.TYPE_STEP_COUNT_DELTA)) { results = it }
        // The callback result is read only after this pause and resume of the activity.
        activity.pause().resume()

        assertEquals(mapOf(DataType.TYPE_WEIGHT to true, DataType.TYPE_STEP_COUNT_DELTA to true), results)
        // hasDataAccess answers per type: weight was just granted, while nutrition was never
        // requested and so reads false.
        assertEquals(mapOf(DataType.TYPE_WEIGHT to true, DataType.TYPE_NUTRITION to false),
            BelnovelFitManager.hasDataAccess(setOf(DataType.TYPE_WEIGHT, DataType.TYPE_NUTRITION)))
    }

    @Test
    fun newWeightAndNutritionPointsReachTheSession() {
        grant(DataType.TYPE_WEIGHT, DataType.TYPE_NUTRITION)
        // Inserted before subscribing, so the first weight record on the server comes from the
        // read that subscribe does.
        insert(DataType.TYPE_WEIGHT, 0, Field.FIELD_WEIGHT, 70.25f)

        delegate.subscribe(setOf(DataType.TYPE_WEIGHT, DataType.TYPE_NUTRITION))
        awaitUntil { records("weight").size == 1 && delegate.currentSubscriptions().size == 2 }
        assertEquals(setOf(DataType.TYPE_WEIGHT, DataType.TYPE_NUTRITION), delegate.currentSubscriptions().toSet())

        // These two points come after the subscription and are picked up only once
        // runDelayedFitWork releases the delayed job.
        insert(DataType.TYPE_WEIGHT, 0, Field.FIELD_WEIGHT, 71.5f, 72f, hour = 9)
        runDelayedFitWork()

        awaitUntil { records("weight").size == 3 && heard.size == 2 }
        assertTrue(heard.all { it is com.belnovel.mobile.record.Weight })
        // Compared as a set, so order does not matter; the strings carry two decimals, 71.5
        // becoming "71.50".
        assertEquals(setOf("70.25", "71.50", "72.00"), records("weight").map { it.get("weight").asString }.toSet())

        // A nutrition point from another app, written with a null account, must still reach the
        // server once the delayed job runs.
        val meal = DataSource.Builder().setAppPackageName("com.example.food").setDataType(DataType.TYPE_NUTRITION).setStreamName("app").build()
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Fitness.getHistoryClient(context, null).insertData(DataSet.builder(meal).add(DataPoint.builder(meal)
            .setTimeInterval(noon, noon + 1000, TimeUnit.MILLISECONDS).setField(Field.FIELD_NUTRIENTS, mapOf("carbs.total" to 45f))
            .setField(Field.FIELD_FOOD_ITEM, "rice").build()).build())
        runDelayedFitWork()
        awaitUntil { records("diabetes").size == 1 }
        // The nutrition point becomes a diabetes record whose extras carry the nutrient entry and
        // the food item.
        assertEquals(45f, records("diabetes")[0].getAsJsonObject("extras").get("carbs.total").asFloat)
        assertEquals("rice", records("diabetes")[0].getAsJsonObject("extras").get("food_item").asString)
    }

    @Test
    fun aggregateSubscriptionReadsTodayAndSchedulesItsWorkers() {
        grant(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA)
        // Today's steps total 1000 + 2500 = 3500; the 400 steps from three days back and today's
        // 800 distance are stored too.
        insert(DataType.TYPE_STEP_COUNT_DELTA, 0, Field.FIELD_STEPS, 1000f, 2500f)
        insert(DataType.TYPE_STEP_COUNT_DELTA, 3, Field.FIELD_STEPS, 400f)
        insert(DataType.TYPE_DISTANCE_DELTA, 0, Field.FIELD_DISTANCE, 800f)

        delegate.subscribe(setOf(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA))

        awaitUntil { records("routine").isNotEmpty() }
        // Every routine record from the subscribe read has 3500 steps, so that read covers today
        // only and leaves out the 400 from three days back.
        assertTrue(records("routine").all { it.get("steps").asInt == 3500 })
        awaitUntil { WorkManager.getInstance(context).getWorkInfosForUniqueWork(FitAggregatorDelegate.RECONCILE_WORKER_TAG).get().isNotEmpty() }
        // Subscribing leaves exactly one summary unique work; the reconcile work is waited on just
        // above.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(FitAggregatorDelegate.SUMMARY_WORKER_TAG).get().size)

        // The reconcile worker queues a SummaryWorker for the six days before today.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val reconcile = WorkManager.getInstance(context).getWorkInfosForUniqueWork(FitAggregatorDelegate.RECONCILE_WORKER_TAG).get()[0]
        // Constraints, initial delay and period delay are all released so that the periodic
        // reconcile work runs now.
        driver.setAllConstraintsMet(reconcile.id)
        driver.setInitialDelayMet(reconcile.id)
        driver.setPeriodDelayMet(reconcile.id)
        // Three days back lies within those six days, so a routine of 400 steps reaches the
        // listener; the cast assumes every heard record is a Routine.
        awaitUntil { heard.any { (it as com.belnovel.mobile.record.Routine).steps.toInt() == 400 } }
    }

    @Test
    fun aggregatesWithoutStepsAreRefused() {
        grant(DataType.TYPE_DISTANCE_DELTA)
        // Subscribing to distance without step counts does not throw. The task completes with the
        // failure in its first result, an AggregatorException caused by IllegalArgumentException,
        // and distance is not subscribed.
        val task = delegate.subscribe(setOf(DataType.TYPE_DISTANCE_DELTA))
        awaitUntil { task.isComplete }
        val failure = (task.result[0]).exception as AggregatorException
        assertTrue(failure.cause is IllegalArgumentException)
        assertFalse(delegate.currentSubscriptions().contains(DataType.TYPE_DISTANCE_DELTA))
    }

    @Test
    fun fetchHistoryReadsEachDayIntoRoutines() {
        grant(DataType.TYPE_STEP_COUNT_DELTA)
        // Two days back holds 300 steps, and one day back holds 200 + 100 = 300.
        insert(DataType.TYPE_STEP_COUNT_DELTA, 2, Field.FIELD_STEPS, 300f)
        insert(DataType.TYPE_STEP_COUNT_DELTA, 1, Field.FIELD_STEPS, 200f, 100f)

        delegate.fetchHistory(LocalDate.now().minusDays(2), LocalDate.now())
        runDelayedFitWork()

        // The range from two days back to today gives three routines. Today, with no points,
        // counts as 0 steps and comes first in the asserted order.
        awaitUntil { heard.size == 3 }
        assertEquals(listOf(0, 300, 300), heard.map { (it as com.belnovel.mobile.record.Routine).steps.toInt() })
        // A range whose start is after its end is not thrown but returned in the task, as an
        // exception caused by IllegalArgumentException.
        val backwards = delegate.readBucket(setOf(DataType.TYPE_STEP_COUNT_DELTA), LocalDate.now(), LocalDate.now().minusDays(1))
        assertTrue(backwards.exception?.cause is IllegalArgumentException)
    }

    @Test
    fun unsubscribeDisconnectAndSessionEndRemoveSubscriptions() {
        grant(DataType.TYPE_WEIGHT, DataType.TYPE_STEP_COUNT_DELTA)
        insert(DataType.TYPE_STEP_COUNT_DELTA, 0, Field.FIELD_STEPS, 10f)
        delegate.subscribe(setOf(DataType.TYPE_WEIGHT, DataType.TYPE_STEP_COUNT_DELTA))
        awaitUntil { delegate.currentSubscriptions().size == 2 }

        // Removing weight drops it from the subscriptions and from the fitness store's listeners,
        // while the step subscription stays.
        val removed = delegate.unsubscribe(DataType.TYPE_WEIGHT)
        awaitUntil { removed.isComplete }
        assertEquals(listOf(DataType.TYPE_STEP_COUNT_DELTA), delegate.currentSubscriptions())
        assertFalse(FitnessStore.getInstance().hasListener(DataType.TYPE_WEIGHT))
        // Reads the state afresh on each call; [0] throws if no summary work exists.
        val summary = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(FitAggregatorDelegate.SUMMARY_WORKER_TAG).get()[0].state }
        // The summary work stays alive while a step aggregate remains subscribed and is cancelled
        // once the last one goes.
        assertFalse(summary().isFinished)
        val lastAggregate = delegate.unsubscribe(DataType.TYPE_STEP_COUNT_DELTA)
        awaitUntil { lastAggregate.isComplete && summary() == WorkInfo.State.CANCELLED }

        // Ending the session withdraws the granted access and cancels every delegate job.
        Session.getInstance().endSession()
        awaitUntil { !GoogleSignIn.hasPermissions(null, FitnessOptions.builder().addDataType(DataType.TYPE_WEIGHT).build()) }
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(FitAggregatorDelegate.FIT_WORK_TAG).get().all { it.state == WorkInfo.State.CANCELLED })
    }
}
