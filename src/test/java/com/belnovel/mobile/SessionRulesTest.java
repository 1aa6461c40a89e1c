/*
 * Checks three rules of the session layer: what SessionQueue.onRecordResponse does with a queued
 * record after a failed HTTP response, how record classes convert stored values to and from other
 * units, and how Intraday totals its data points. Each queue case builds a fresh queue over
 * storage holding one record. It then calls onRecordResponse directly and reads back both the
 * queue and the callbacks collected in heard.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Intraday;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Collects what the queue listener hears, in call order: the HTTP status code of each error
     * and each processed record. JUnit builds a new test object for each test method, so it starts
     * empty in every test.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * The record is stored first, so the response handling has a queued record to drop or keep.
     * queueRecord and queueRecords get empty bodies, which leaves onRecordResponse as the only
     * path that changes the queue here.
     */
    private SessionQueue queueHolding(Record record) {
        SessionStorageImpl storage = new SessionStorageImpl(RuntimeEnvironment.getApplication(),
                new SessionDataFileSerializer(RuntimeEnvironment.getApplication()));
        storage.addRecords(Collections.singletonList(record));
        // Runnable::run runs each task it is handed at once on the calling thread, so the queue's
        // work is done by the time onRecordResponse returns and the asserts can read it.
        SessionQueue queue = new SessionQueue(storage, Runnable::run, Runnable::run) {
            void queueRecord(Record r, Bitmap photo) {
            }

            void queueRecords(Collection<Record> records) {
            }
        };
        queue.setQueueListener(new QueueListener() {
            public void onError(Record r, Throwable throwable) {
                // Errors are cast to HttpException to take their status code; any other throwable
                // fails the test with a ClassCastException.
                heard.add(((HttpException) throwable).code());
            }

            public void onRecordProcessed(Record r) {
                heard.add(r);
            }
        });
        return queue;
    }

    /**
     * Builds a Retrofit error response with the given status and an empty JSON body. The okhttp
     * response needs a request, so a localhost URL is given, but nothing is fetched from it.
     */
    private static <T> Response<T> failed(int code) {
        return Response.error(ResponseBody.create("{}", null), new okhttp3.Response.Builder().code(code)
                .protocol(Protocol.HTTP_1_1).message("status").request(new Request.Builder().url("http://localhost/").build()).build());
    }

    @Test
    public void recordResponsesDropTheRecordUnlessTheServerFailed() {
        Weight record = new Weight();
        SessionQueue queue = queueHolding(record);
        // A 302 returns false, removes the record and calls no listener. A 404 returns true,
        // removes the record and reports 404. A 503 returns true, keeps the record queued and
        // reports 503.
        assertFalse(queue.onRecordResponse(record, failed(302)));
        assertTrue(queue.getQueuedRecords().isEmpty());
        assertTrue(heard.isEmpty());

        queue = queueHolding(record);
        assertTrue(queue.onRecordResponse(record, failed(404)));
        assertTrue(queue.getQueuedRecords().isEmpty());
        assertEquals(Collections.singletonList(404), heard);

        // Cleared so that the 503 case is checked on its own rather than after the 404 already
        // heard.
        heard.clear();
        queue = queueHolding(record);
        assertTrue(queue.onRecordResponse(record, failed(503)));
        assertEquals(1, queue.getQueuedRecords().size());
        assertEquals(Collections.singletonList(503), heard);
    }

    @Test
    public void unitsConvertBothWays() {
        Diabetes glucose = new Diabetes();
        glucose.setBloodGlucose(new BigDecimal("180.16"));
        // compareTo is used because BigDecimal.equals also compares scale, so 10 and 10.00 would
        // differ. Here 180.16 in the stored unit reads as 10 mmol/L, a factor of 18.016, and 5.5
        // mmol/L × 18.016 stores 99.088.
        assertEquals(0, new BigDecimal("10").compareTo(glucose.getBloodGlucoseWithUnit(Unit.Glucose.MMOLL)));
        glucose.setBloodGlucoseWithUnit(new BigDecimal("5.5"), Unit.Glucose.MMOLL);
        assertEquals(0, new BigDecimal("99.088").compareTo(glucose.getBloodGlucose()));
        assertEquals("mmol/L", Unit.Glucose.MMOLL.toString());

        Biometrics temperature = new Biometrics();
        temperature.setTemperature(new BigDecimal("37"));
        // The stored temperature is Celsius: 37 × 9/5 + 32 = 98.6 °F, and 212 °F stores (212 − 32)
        // × 5/9 = 100.
        assertEquals(0, new BigDecimal("98.6").compareTo(temperature.getTemperatureWithUnit(Unit.Temperature.Fahrenheit)));
        temperature.setTemperatureWithUnit(new BigDecimal("212"), Unit.Temperature.Fahrenheit);
        assertEquals(0, new BigDecimal("100").compareTo(temperature.getTemperature()));

        Weight weight = new Weight();
        // 220.462262 lb stores as 100 kg and reads back as the same pound value, so the conversion
        // round-trips at this precision; asking for Kilograms returns the stored value unchanged.
        weight.setWeightWithUnit(new BigDecimal("220.462262"), Unit.Weight.Pounds);
        assertEquals(0, new BigDecimal("100").compareTo(weight.getWeight()));
        assertEquals(0, new BigDecimal("220.462262").compareTo(weight.getWeightWithUnit(Unit.Weight.Pounds)));
        assertEquals(0, new BigDecimal("100").compareTo(weight.getWeightWithUnit(Unit.Weight.Kilograms)));
    }

    @Test
    public void intradayTotalSumsItsDataPoints() {
        Intraday intraday = new Intraday();
        // With no data points set, the total is 0 rather than an error.
        assertEquals(0, intraday.getDataPointTotal());
        ZonedDateTime now = ZonedDateTime.now();
        intraday.setDataPoints(Arrays.asList(new Intraday.DataPoint("a", now, now, 120),
                new Intraday.DataPoint("b", now, now, 80), new Intraday.DataPoint("c", now, now, 0)));
        // The sum is 120 + 80 + 0 = 200; the zero point adds nothing.
        assertEquals(200, intraday.getDataPointTotal());
    }
}
