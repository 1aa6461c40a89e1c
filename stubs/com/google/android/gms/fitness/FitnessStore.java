// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): the in-memory service behind the replacement's clients. It keeps the inserted data
// sets, the data update listeners and the recording subscriptions, and the types the user granted.
package com.google.android.gms.fitness;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.DataUpdateNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class FitnessStore {
    private static final FitnessStore INSTANCE = new FitnessStore();

    final List<DataSet> dataSets = new ArrayList<>();
    final Map<DataType, PendingIntent> listeners = new HashMap<>();
    final Set<DataType> recordings = new HashSet<>();
    private final Set<DataType> granted = new HashSet<>();

    private FitnessStore() {
    }

    public static FitnessStore getInstance() {
        return INSTANCE;
    }

    public synchronized void grant(Set<DataType> dataTypes) {
        granted.addAll(dataTypes);
    }

    public synchronized boolean isGranted(Set<DataType> dataTypes) {
        return granted.containsAll(dataTypes);
    }

    public synchronized void revokeAll() {
        granted.clear();
    }

    public synchronized boolean hasListener(DataType dataType) {
        return listeners.containsKey(dataType);
    }

    public synchronized Set<DataType> getRecordings() {
        return new HashSet<>(recordings);
    }

    /** Stores the points and sends the intent of the type's update listener, as Fit does on an insert. */
    void insert(Context context, DataSet dataSet) {
        PendingIntent listener;
        synchronized (this) {
            dataSets.add(dataSet);
            recordings.add(dataSet.getDataType());
            listener = listeners.get(dataSet.getDataType());
        }
        if (listener == null || dataSet.isEmpty()) {
            return;
        }
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (com.google.android.gms.fitness.data.DataPoint point : dataSet.getDataPoints()) {
            start = Math.min(start, point.getStartTime(TimeUnit.MILLISECONDS));
            end = Math.max(end, point.getEndTime(TimeUnit.MILLISECONDS));
        }
        Intent update = new Intent().putExtra(DataUpdateNotification.EXTRA,
                new DataUpdateNotification(dataSet.getDataSource(), start, end, DataUpdateNotification.OPERATION_INSERT));
        try {
            listener.send(context, 0, update);
        } catch (PendingIntent.CanceledException e) {
            synchronized (this) {
                listeners.remove(dataSet.getDataType());
            }
        }
    }

    /** Forgets all data, listeners, recordings and grants. */
    public synchronized void clear() {
        dataSets.clear();
        listeners.clear();
        recordings.clear();
        granted.clear();
    }
}
