/*
 * Runs the Samsung Health reconciliation and subscription workers against the local API server
 * from SdkTestHost and the health data store seeded in setUp. Each test grants only the
 * permissions it needs. It then checks what reached the server, what error the manager's listener
 * received, or which foreground notifications the worker set. The reconcile helper pumps the main
 * looper until the worker's future completes, so results are in place before the assertions.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.belnovel.mobile.aggregator.AggregatorException;
import com.belnovel.mobile.aggregator.AggregatorManager;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthError;
import com.belnovel.mobile.shealth.SHealthException;
import com.belnovel.mobile.shealth.SHealthManager;
import com.belnovel.mobile.shealth.SHealthSubscription;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import acme.AcmeApiServer;

@RunWith(RobolectricTestRunner.class)
public class SHealthWorkersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final HealthDataStore samsungHealth = HealthDataStore.getInstance();
    private AcmeApiServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestHost.start();
        Session.getInstance().startSession(SdkTestHost.USER);
        samsungHealth.clear();
        Instant now = Instant.now();
        // Day 0 is now with 1000 steps, day 1 has 2000 and day 2 has 3000. Each entry starts and
        // ends at the same instant.
        for (int day = 0; day < 3; day++) {
            samsungHealth.insert(SHealthManager.STEPS, now.minus(Duration.ofDays(day)), now.minus(Duration.ofDays(day)),
                    Map.of("count", 1000 * (day + 1)));
        }
        // Ten days back, so the first test expects these 99 steps to be left out.
        samsungHealth.insert(SHealthManager.STEPS, now.minus(Duration.ofDays(10)), now.minus(Duration.ofDays(10)), Map.of("count", 99));
        // A 30-minute exercise yesterday: the end is the start plus 1800 s, matching the 1,800,000
        // ms duration.
        samsungHealth.insert(SHealthManager.EXERCISE, now.minus(Duration.ofDays(1)), now.minus(Duration.ofDays(1)).plusSeconds(1800),
                Map.of("exercise_type", 1001, "count", 2400, "duration", 1_800_000L, "calorie", 150.5));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Work posted to the main looper runs only when the test idles it. The loop therefore idles
     * and sleeps briefly until the future is done, and it has no time limit. The final idle runs
     * anything posted as the worker finished, before the result is read.
     */
    private ListenableWorker.Result reconcile() throws Exception {
        ListenableFuture<ListenableWorker.Result> work = TestListenableWorkerBuilder
                .from(context, com.belnovel.mobile.shealth.SHealthReconciliationWorker.class).build().startWork();
        while (!work.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        SdkTestHost.idle();
        return work.get();
    }

    @Test
    public void reconciliationSubmitsTheLastSevenDaysOfSteps() throws Exception {
        samsungHealth.setPermission(SHealthManager.STEPS, true);

        assertEquals(ListenableWorker.Result.success(), reconcile());

        List<JsonObject> records = server.records("org1", "user1");
        // Only the three recent days are sent. The 99-step entry is outside the window, and the
        // exercise has no permission here.
        assertEquals(3, records.size());
        assertEquals("routine", records.get(0).get("record_type").getAsString());
        // Records arrive oldest first: index 0 is two days back with 3000 steps, and index 2 is
        // now with 1000.
        assertEquals(3000, records.get(0).get("steps").getAsInt());
        assertEquals(1000, records.get(2).get("steps").getAsInt());
    }

    @Test
    public void reconciliationSubmitsExerciseWithItsOwnPermission() throws Exception {
        samsungHealth.setPermission(SHealthManager.EXERCISE, true);

        assertEquals(ListenableWorker.Result.success(), reconcile());

        List<JsonObject> records = server.records("org1", "user1");
        // Without the steps permission, only the exercise becomes a record. Its 2400 steps come
        // from the exercise entry's count.
        assertEquals(1, records.size());
        assertEquals(2400, records.get(0).get("steps").getAsInt());
        // The exercise type arrives inside extras, not as a top-level field.
        assertEquals(1001, records.get(0).getAsJsonObject("extras").get("exercise_type").getAsInt());
    }

    @Test
    public void reconciliationWithoutPermissionsFailsWithInvalidPermission() throws Exception {
        List<AggregatorException> errors = new ArrayList<>();
        // The manager's listener receives the failure, so the test can read the exact error that
        // the worker hit.
        SHealthManager.getInstance(context).setListener(new AggregatorManager.AggregatorListener() {
            public void onRecords(List<? extends Record> records) {
            }

            public void onException(AggregatorException exception) {
                errors.add(exception);
            }
        });

        assertEquals(ListenableWorker.Result.failure(), reconcile());

        // With no permission granted, the worker fails, the first reported error is
        // INVALID_PERMISSION, and nothing reaches the server.
        assertEquals(SHealthError.INVALID_PERMISSION, ((SHealthException) errors.get(0)).getError());
        assertTrue(server.records("org1", "user1").isEmpty());
    }

    @Test
    public void subscriptionWorkerShowsEachNotificationUntilNoSubscriptionIsLeft() throws Exception {
        List<ForegroundInfo> shown = new ArrayList<>();
        kotlinx.coroutines.flow.MutableStateFlow<Set<SHealthSubscription>> subscriptions =
                SHealthManager.getInstance(context).getComponent().getDataStore().getSubscriptions();
        // Subscribed before the worker starts, as SHealthManager.subscribe does.
        subscriptions.setValue(Set.of(new SHealthSubscription(SHealthSubscription.SHealthHistoricalSet.ROUTINE)));
        ListenableFuture<ListenableWorker.Result> work = TestListenableWorkerBuilder
                .from(context, com.belnovel.mobile.shealth.SHealthSubscriptionWorker.class)
                .setForegroundUpdater((ctx, id, info) -> {
                    synchronized (shown) {
                        shown.add(info);
                    }
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                }).build().startWork();
        // Waits for the first notification before changing the set, so each set produces its own
        // notification.
        waitFor(shown, 1);
        subscriptions.setValue(Set.of(new SHealthSubscription(SHealthSubscription.SHealthHistoricalSet.ROUTINE),
                new SHealthSubscription(SHealthSubscription.SHealthHistoricalSet.FITNESS)));
        waitFor(shown, 2);
        // An empty set lets the worker finish, and the test expects success within five seconds.
        subscriptions.setValue(Set.of());

        assertEquals(ListenableWorker.Result.success(), work.get(5, TimeUnit.SECONDS));
        // The second notification names both subscriptions in lower case, fitness first, joined by
        // a comma and a space.
        assertEquals("fitness, routine", shown.get(1).getNotification().extras.getCharSequence("android.text").toString());
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds. It then fails unless exactly
     * count notifications were shown, so extra notifications also fail.
     */
    private static void waitFor(List<ForegroundInfo> shown, int count) throws InterruptedException {
        for (int i = 0; i < 500 && shown.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, shown.size());
    }
}
