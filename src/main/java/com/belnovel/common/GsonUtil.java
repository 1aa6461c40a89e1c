package com.belnovel.common;

import com.belnovel.mobile.record.Record;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The one Gson of the SDK: only @Expose fields, dates in ISO 8601, and a Record read as the
 * subclass that its record_type names.
 */
public final class GsonUtil {

    private static final Gson INSTANCE = baseBuilder()
            .registerTypeAdapter(Record.class, (JsonSerializer<Record>) (record, type, context) ->
                    record.getClass() == Record.class ? Holder.PLAIN.toJsonTree(record) : context.serialize(record, record.getClass()))
            .registerTypeAdapter(Record.class, (JsonDeserializer<Record>) (json, type, context) -> {
                Record.RecordType recordType = context.deserialize(json.getAsJsonObject().get("record_type"), Record.RecordType.class);
                if (recordType == null) {
                    throw new JsonParseException("A record without a known record_type: " + json);
                }
                return context.deserialize(json, recordType.getRecordClass());
            })
            .create();

    private GsonUtil() {
    }

    /** Writes a plain Record, which has no subclass to hand on to. */
    private static final class Holder {
        static final Gson PLAIN = baseBuilder().create();
    }

    private static GsonBuilder baseBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                // A whole number in an Object field, such as Intraday.DataPoint's value, reads back as an Integer.
                .setObjectToNumberStrategy(in -> {
                    String number = in.nextString();
                    try {
                        return Integer.valueOf(number);
                    } catch (NumberFormatException notAnInt) {
                        return Double.valueOf(number);
                    }
                })
                .registerTypeAdapter(ZonedDateTime.class, (JsonSerializer<ZonedDateTime>) (date, type, context) ->
                        date == null ? JsonNull.INSTANCE : new JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date)))
                .registerTypeAdapter(ZonedDateTime.class, (JsonDeserializer<ZonedDateTime>) (json, type, context) ->
                        ZonedDateTime.parse(json.getAsString()));
    }

    public static Gson getInstance() {
        return INSTANCE;
    }
}
