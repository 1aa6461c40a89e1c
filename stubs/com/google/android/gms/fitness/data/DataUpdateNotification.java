// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.data;

import android.content.Intent;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/** What a data update listener's intent carries: the type, source and window of an insert. */
public final class DataUpdateNotification implements Serializable {
    public static final int OPERATION_INSERT = 1;
    public static final String EXTRA = "com.google.android.gms.fitness.EXTRA_DATA_UPDATE_NOTIFICATION";

    private final transient DataSource dataSource;
    private final long startMillis;
    private final long endMillis;
    private final int operationType;

    public DataUpdateNotification(DataSource dataSource, long startMillis, long endMillis, int operationType) {
        this.dataSource = dataSource;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.operationType = operationType;
    }

    public static DataUpdateNotification getDataUpdateNotification(Intent intent) {
        return (DataUpdateNotification) intent.getSerializableExtra(EXTRA);
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public long getUpdateStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getUpdateEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public int getOperationType() {
        return operationType;
    }
}
