/*
 * Drives the Session singleton against the local API server, then checks what the server stored
 * and what the listeners heard. setUp starts the SDK through SdkTestHost and registers a session
 * listener that collects each submitted record and the cause of each failure. It also registers a
 * connection listener that collects the records handed over whenever a session stops. Tests submit
 * records, call SdkTestHost.idle so the main-looper work runs, and compare the server's stored
 * records, the session's queue and these lists.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Intraday;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import acme.AcmeApiServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private AcmeApiServer server;
    private final List<Record> submitted = new ArrayList<>();
    private final List<Throwable> failures = new ArrayList<>();
    private final List<List<Record>> stopped = new ArrayList<>();
    private final SessionListener listener = new SessionListener() {
        public void didSubmitRecord(Record record) {
            submitted.add(record);
        }

        // Only the cause is kept, so tests can read the HTTP status or the exception type
        // directly.
        public void didFailToSubmitRecord(Record record, Error error) {
            failures.add(error.getCause());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestHost.start();
        Session.getInstance().setSessionListener(listener);
        Session.getInstance().addSessionConnectionListener(new Session.SessionConnectionListener() {
            public void onSessionStarted(User user) {
            }

            // One entry per session stop, which lets tests check that a rejected token ends the
            // session exactly once.
            public void onSessionStopped(User user, List<Record> records) {
                stopped.add(records);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void sdkStartsFromTheManifestInitializerAndTheLicenceRefuses() {
        // SdkTestHost started the app, whose startup provider ran BelnovelIntializer.
        assertTrue(ShadowLog.getLogsForTag("Belnovel").stream().anyMatch(log -> log.msg.contains("No valid licence")));
        assertNotNull(BelnovelMobile.getInstance(RuntimeEnvironment.getApplication()).getAppComponent());
        assertNotNull(Session.getInstance());
        // With the licence refused, both features report no access, and asking for BLE access
        // throws.
        assertFalse(PackageAccess.hasAccess(PackageAccess.Feature.BLE));
        assertFalse(PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR));
        assertThrows(PackageAccessException.class, () -> PackageAccess.throwAccessException(PackageAccess.Feature.BLE));
    }

    @Test
    public void recordsOfAStartedSessionReachTheServer() {
        Session session = Session.getInstance();
        session.startSession(SdkTestHost.USER);
        Weight weight = new Weight();
        weight.setWeight(new BigDecimal("70.5"));
        Biometrics pressure = new Biometrics();
        pressure.setSystolic(new BigDecimal(120));

        // Four records in all: two single submissions, one of them with a 4 x 4 image, and a list
        // of two.
        session.submitRecord(weight);
        session.submitRecord(pressure, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        session.submitRecords(Arrays.asList(new Weight(), new Biometrics()));
        SdkTestHost.idle();

        assertEquals(4, server.records("org1", "user1").size());
        assertEquals("70.5", server.records("org1", "user1").get(0).get("weight").getAsString());
        assertEquals("weight", server.records("org1", "user1").get(0).get("record_type").getAsString());
        // Only the Biometrics record carries a bitmap, so the server stores one image.
        assertEquals(1, server.images("org1", "user1").size());
        // Each record once, and the photo's record again when its image is stored.
        assertEquals(5, submitted.size());
        assertTrue(submitted.get(0) instanceof Weight);
        // Every submission succeeded, so nothing is left queued.
        assertTrue(session.getQueuedRecords().isEmpty());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void aRecordTheServerRejectsFailsAndStaysOutOfTheQueue() {
        Session.getInstance().startSession(SdkTestHost.USER);

        // An empty Record is refused with 422, and a refused record is dropped instead of being
        // queued for another try.
        Session.getInstance().submitRecord(new Record());
        SdkTestHost.idle();

        assertEquals(1, failures.size());
        assertEquals(422, ((retrofit2.HttpException) failures.get(0)).code());
        assertTrue(Session.getInstance().getQueuedRecords().isEmpty());
    }

    @Test
    public void anUnavailableServerKeepsTheRecordQueued() {
        Session.getInstance().startSession(SdkTestHost.USER);
        server.setUnavailable(true);

        Session.getInstance().submitRecord(new Weight());
        SdkTestHost.idle();

        assertEquals(503, ((retrofit2.HttpException) failures.get(0)).code());
        // Unlike the 422 case, a 503 leaves the record in the queue.
        assertEquals(1, Session.getInstance().getQueuedRecords().size());
    }

    @Test
    public void aRejectedTokenEndsTheSessionOnce() {
        Session.getInstance().startSession(SdkTestHost.USER);
        // The server now accepts only another token, so the session's stored token gets a 401.
        server.setUser("org1", "user1", "a newer token");

        Session.getInstance().submitRecords(Arrays.asList(new Weight(), new Weight()));
        SdkTestHost.idle();

        assertEquals(401, ((retrofit2.HttpException) failures.get(0)).code());
        assertNull(Session.getInstance().getUser());
        // Both records fail with 401, yet the user is cleared and the session stops just once.
        assertEquals(1, stopped.size());
    }

    @Test
    public void intradayValuesAndDatesComeBackAsTheyWereSent() {
        Session.getInstance().startSession(SdkTestHost.USER);
        // Berlin standard time, offset +01:00. The server must keep that offset instead of
        // converting the time to UTC.
        ZonedDateTime nine = ZonedDateTime.of(2026, 3, 2, 9, 0, 0, 0, ZoneId.of("Europe/Berlin"));
        Intraday steps = new Intraday();
        steps.setRange(new Intraday.IntradayRange(nine, nine.plusHours(1)));
        steps.setDataPoints(Arrays.asList(new Intraday.DataPoint("a", nine, nine.plusMinutes(30), 120),
                new Intraday.DataPoint("b", nine.plusMinutes(30), nine.plusHours(1), 80)));

        Session.getInstance().submitRecord(steps);
        SdkTestHost.idle();

        assertEquals("2026-03-02T09:00:00+01:00", server.records("org1", "user1").get(0)
                .getAsJsonArray("data_points").get(0).getAsJsonObject().get("start").getAsString());
        // The total adds the two data points: 120 + 80 = 200.
        assertEquals(200, ((Intraday) submitted.get(0)).getDataPointTotal());
    }

    @Test
    public void recordsWithoutAUserOrForTheDefaultUserAreRefused() {
        Session session = Session.getInstance();
        session.submitRecord(new Weight());
        session.submitRecords(Arrays.asList(new Weight(), new Weight()));
        SdkTestHost.idle();
        // Without a started session, each of the three records fails with InvalidUserException,
        // both records of the list included.
        assertEquals(3, failures.size());
        assertTrue(failures.get(0) instanceof InvalidUserException);

        session.startSession(User.DEFAULT_USER);
        session.submitRecord(new Weight());
        session.submitRecords(Arrays.asList(new Weight(), new Weight()));
        SdkTestHost.idle();

        // submitRecord reports the refusal; submitRecords drops the records without a word.
        assertEquals(4, failures.size());
        assertTrue(session.getQueuedRecords().isEmpty());
        // Nothing is stored under the default ids either.
        assertTrue(server.records("default", "default").isEmpty());
    }

    @Test
    public void validateCredentialsWorkerChecksTheStoredToken() throws Exception {
        Session.getInstance().startSession(SdkTestHost.USER);
        // The stored token matches what the server accepts, so validation succeeds.
        assertEquals(ListenableWorker.Result.success(), validate());

        server.setUnavailable(true);
        // A 503 gives retry and keeps the session.
        assertEquals(ListenableWorker.Result.retry(), validate());
        server.setUnavailable(false);

        server.setUser("org1", "user1", "a newer token");
        // A rejected token gives failure, clears the user and stops the session once.
        assertEquals(ListenableWorker.Result.failure(), validate());
        assertNull(Session.getInstance().getUser());
        assertEquals(1, stopped.size());

        server.setUser("org1", "user1", "token1");
        // The token and session are restored, so the last check can fail only on the connection to
        // the closed server, which gives retry rather than failure.
        Session.getInstance().startSession(SdkTestHost.USER);
        server.close();
        assertEquals(ListenableWorker.Result.retry(), validate());
    }

    /**
     * doWork is called directly, so the worker runs on the test thread and its result is ready on
     * return.
     */
    private ListenableWorker.Result validate() {
        return TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), ValidateCredentialsWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
    }
}
