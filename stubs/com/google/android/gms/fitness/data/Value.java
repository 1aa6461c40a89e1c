// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.data;

import java.util.Map;

/** The value of one field of a data point. */
public final class Value {
    private final Object value;

    Value(Object value) {
        this.value = value;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public String asString() {
        return (String) value;
    }

    /** A nutrient of a map field, or null. */
    public Float getKeyValue(String key) {
        Object entry = ((Map<?, ?>) value).get(key);
        return entry == null ? null : ((Number) entry).floatValue();
    }

    public boolean isSet() {
        return value != null;
    }
}
