// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** One reading: a time interval and a value for each field. */
public final class DataPoint {
    private final DataSource dataSource;
    private final long startNanos;
    private final long endNanos;
    private final Map<Field, Object> values;

    private DataPoint(DataSource dataSource, long startNanos, long endNanos, Map<Field, Object> values) {
        this.dataSource = dataSource;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
        this.values = values;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Any field gives a Value in this stub, and that Value is unset when the point holds no value
     * for it, whereas Google Fit throws IllegalArgumentException for a field that is not in the
     * point's data type.
     */
    public Value getValue(Field field) {
        return new Value(values.get(field));
    }

    public static final class Builder {
        private final DataSource dataSource;
        private long startNanos;
        private long endNanos;
        private final Map<Field, Object> values = new HashMap<>();

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startNanos = unit.toNanos(start);
            endNanos = unit.toNanos(end);
            return this;
        }

        public Builder setField(Field field, int value) {
            values.put(field, value);
            return this;
        }

        public Builder setField(Field field, float value) {
            values.put(field, value);
            return this;
        }

        public Builder setField(Field field, String value) {
            values.put(field, value);
            return this;
        }

        public Builder setField(Field field, Map<String, Float> value) {
            values.put(field, new HashMap<>(value));
            return this;
        }

        public DataPoint build() {
            return new DataPoint(dataSource, startNanos, endNanos, values);
        }
    }
}
