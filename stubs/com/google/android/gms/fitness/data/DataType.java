// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/** A kind of data and its fields. Aggregating a type sums its points, or averages them for rates. */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", false, Field.FIELD_STEPS);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", false, Field.FIELD_DISTANCE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", true, Field.FIELD_BPM);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("com.google.active_minutes", false, Field.FIELD_DURATION);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", false, Field.FIELD_CALORIES);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", true, Field.FIELD_WEIGHT);
    public static final DataType TYPE_NUTRITION = new DataType("com.google.nutrition", false,
            Field.FIELD_NUTRIENTS, Field.FIELD_MEAL_TYPE, Field.FIELD_FOOD_ITEM);

    private final String name;
    private final boolean averaged;
    private final List<Field> fields;

    private DataType(String name, boolean averaged, Field... fields) {
        this.name = name;
        this.averaged = averaged;
        this.fields = Arrays.asList(fields);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The type a bucket holds when this one is aggregated; null for types without one. */
    public DataType getAggregateType() {
        return fields.get(0).getFormat() == Field.FORMAT_MAP ? null : this;
    }

    boolean isAveraged() {
        return averaged;
    }

    @Override
    public String toString() {
        return name;
    }
}
