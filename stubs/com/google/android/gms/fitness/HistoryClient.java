// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Reads and inserts data points, and registers the listeners of inserts. */
public final class HistoryClient {
    /** The status of a read of types that the user has not granted. */
    public static final int NEEDS_OAUTH_PERMISSIONS = 5000;

    private final Context context;
    private final FitnessStore store = FitnessStore.getInstance();

    HistoryClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> insertData(DataSet dataSet) {
        store.insert(context, dataSet);
        // The insert is done before returning, so this gives an already completed task, whereas
        // Google Fit's client completes its task later, once Google Play services has answered.
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataType> types = new ArrayList<>(request.getDataTypes());
        types.addAll(request.getAggregatedDataTypes());
        if (!store.isGranted(new HashSet<>(types))) {
            return Tasks.forException(new ApiException(new Status(NEEDS_OAUTH_PERMISSIONS)));
        }
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            dataSets.add(new DataSet(merged(type), points(type, start, end)));
        }
        List<Bucket> buckets = new ArrayList<>();
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (long bucketStart = start; step > 0 && bucketStart < end; bucketStart += step) {
            long bucketEnd = Math.min(bucketStart + step, end);
            List<DataSet> aggregated = new ArrayList<>();
            for (DataType type : request.getAggregatedDataTypes()) {
                aggregated.add(aggregate(type, bucketStart, bucketEnd));
            }
            buckets.add(new Bucket(bucketStart, bucketEnd, aggregated));
        }
        return Tasks.forResult(new DataReadResponse(Status.RESULT_SUCCESS, dataSets, buckets));
    }

    public Task<Void> registerDataUpdateListener(DataUpdateListenerRegistrationRequest request) {
        if (!store.isGranted(java.util.Collections.singleton(request.getDataType()))) {
            return Tasks.forException(new ApiException(new Status(NEEDS_OAUTH_PERMISSIONS)));
        }
        synchronized (store) {
            store.listeners.put(request.getDataType(), request.getIntent());
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterDataUpdateListener(PendingIntent pendingIntent) {
        synchronized (store) {
            return Tasks.forResult(store.listeners.values().removeIf(pendingIntent::equals));
        }
    }

    private List<DataPoint> points(DataType type, long start, long end) {
        List<DataPoint> found = new ArrayList<>();
        synchronized (store) {
            for (DataSet dataSet : store.dataSets) {
                for (DataPoint point : dataSet.getDataPoints()) {
                    long time = point.getStartTime(TimeUnit.MILLISECONDS);
                    if (point.getDataType() == type && time >= start && time < end) {
                        found.add(point);
                    }
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.getStartTime(TimeUnit.NANOSECONDS), b.getStartTime(TimeUnit.NANOSECONDS)));
        return found;
    }

    /** One point over the window: each numeric field summed, or averaged for rates and weights. */
    private DataSet aggregate(DataType type, long start, long end) {
        List<DataPoint> points = points(type, start, end);
        List<DataPoint> aggregated = new ArrayList<>();
        if (!points.isEmpty()) {
            DataPoint.Builder builder = DataPoint.builder(merged(type)).setTimeInterval(start, end, TimeUnit.MILLISECONDS);
            for (Field field : type.getFields()) {
                double total = 0;
                for (DataPoint point : points) {
                    total += field.getFormat() == Field.FORMAT_INT32 ? point.getValue(field).asInt() : point.getValue(field).asFloat();
                }
                // Heart rate and weight come back here as a mean in their own field and of their
                // own type, whereas Google Fit aggregates them into summary types with average,
                // maximum and minimum fields.
                double value = type == DataType.TYPE_HEART_RATE_BPM || type == DataType.TYPE_WEIGHT ? total / points.size() : total;
                if (field.getFormat() == Field.FORMAT_INT32) {
                    builder.setField(field, (int) value);
                } else {
                    builder.setField(field, (float) value);
                }
            }
            aggregated.add(builder.build());
        }
        return new DataSet(merged(type), aggregated);
    }

    private static DataSource merged(DataType type) {
        return new DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(type)
                .setType(DataSource.TYPE_DERIVED).setStreamName("merged").build();
    }
}
