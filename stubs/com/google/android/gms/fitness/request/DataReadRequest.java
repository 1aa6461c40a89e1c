// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Reads the points of some types in a window, or aggregates them into buckets of a duration. */
public final class DataReadRequest {
    private final long startMillis;
    private final long endMillis;
    private final List<DataType> readTypes;
    private final List<DataType> aggregateTypes;
    private final long bucketMillis;

    private DataReadRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        readTypes = Collections.unmodifiableList(builder.readTypes);
        aggregateTypes = Collections.unmodifiableList(builder.aggregateTypes);
        bucketMillis = builder.bucketMillis;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return readTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregateTypes;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private final List<DataType> readTypes = new ArrayList<>();
        private final List<DataType> aggregateTypes = new ArrayList<>();
        private long bucketMillis;

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /** Reads from the server as well as the device; the in-memory store holds both. */
        public Builder enableServerQueries() {
            return this;
        }

        public Builder read(DataType dataType) {
            readTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType dataType) {
            aggregateTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataSource dataSource) {
            aggregateTypes.add(dataSource.getDataType());
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public DataReadRequest build() {
            if (endMillis <= startMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            if (!aggregateTypes.isEmpty() && bucketMillis <= 0) {
                throw new IllegalStateException("An aggregate read needs a bucket duration");
            }
            return new DataReadRequest(this);
        }
    }
}
