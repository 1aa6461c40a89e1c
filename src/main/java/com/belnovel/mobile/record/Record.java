/*
 * Base of every stored reading: it carries the fields that all record types share. Each subclass
 * sets its RecordType in its constructors, so the record_type value tells which class a JSON
 * record belongs to. getActivityID falls back through its ids in a fixed order, getHashedString
 * builds stable ids from source data such as entry times, and createSummary turns a loose result
 * collection into a newest-first list of records.
 */
package com.belnovel.mobile.record;

import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One reading or summary of the user's, as the Acme API stores it. The subclass is named by
 * record_type in its JSON.
 */
public class Record implements Serializable {

    /**
     * Pins the serialization id, so Java serialization does not derive one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ties each JSON record_type value to the subclass that holds that type, which getRecordClass
     * returns; for example, weight gives Weight.
     */
    public enum RecordType {
        @SerializedName("biometrics")
        Biometrics(com.belnovel.mobile.record.Biometrics.class),
        @SerializedName("diabetes")
        Diabetes(com.belnovel.mobile.record.Diabetes.class),
        @SerializedName("weight")
        Weight(com.belnovel.mobile.record.Weight.class),
        @SerializedName("routine")
        Routine(com.belnovel.mobile.record.Routine.class),
        @SerializedName("intraday")
        Intraday(com.belnovel.mobile.record.Intraday.class);

        private final Class<? extends Record> recordClass;

        RecordType(Class<? extends Record> recordClass) {
            this.recordClass = recordClass;
        }

        public Class<? extends Record> getRecordClass() {
            return recordClass;
        }
    }

    /** The app's own id of the record, kept while it waits in the upload queue. */
    @Expose
    @SerializedName("identifier")
    private String identifier = UUID.randomUUID().toString();

    @Expose
    @SerializedName("record_type")
    private RecordType recordType;

    @Expose
    @SerializedName("activity_id")
    private String activityID;

    @Expose
    @SerializedName("hashed_activity_id")
    private String hashedActivityId;

    /**
     * Defaults to the moment the object is created unless a setter replaces it.
     */
    @Expose
    @SerializedName("timestamp")
    private Date timestamp = new Date();

    @Expose
    @SerializedName("utc_offset")
    private String utcOffset;

    @Expose
    @SerializedName("last_updated")
    private Date lastUpdated;

    @Expose
    @SerializedName("original_source")
    private String originalSource;

    @Expose
    @SerializedName("source_peripheral")
    private String sourcePeripheral;

    /**
     * Starts empty rather than null, and getExtras hands back this same map, so callers add
     * free-form values to it directly.
     */
    @Expose
    @SerializedName("extras")
    private HashMap<String, Object> extras = new HashMap<>();

    @Expose
    @SerializedName("media")
    private Media[] media;

    /** The device the record was read from; not part of its JSON. */
    private Peripheral peripheral;

    /**
     * Leaves recordType null; the subclasses set it after calling a constructor here.
     */
    public Record() {
    }

    public Record(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    /** SHA-256 of the text's UTF-8 bytes, in upper-case hex. */
    public static String getHashedString(String text) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is turned into an
            // unchecked one rather than declared. A null text fails at getBytes with a
            // NullPointerException.
            return ByteUtil.bytesToHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records among an aggregator's read results, newest first; anything else gives an empty list. */
    public static List<Record> createSummary(Object results) {
        List<Record> records = new ArrayList<>();
        // Anything that is not a Collection, null included, goes straight to the empty list, and
        // elements that are not records are dropped.
        if (results instanceof Collection) {
            for (Object result : (Collection<?>) results) {
                if (result instanceof Record) {
                    records.add((Record) result);
                }
            }
        }
        // Sorts by descending timestamp because b is compared to a, so a record from noon comes
        // before one from nine. Equal timestamps keep their input order because the list sort is
        // stable.
        records.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));
        return records;
    }

    public String getIdentifier() {
        return identifier;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * Protected so that only subclasses fix the type, which they do in their constructors.
     */
    protected void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    /**
     * The activity id; a record that has only a hashed one (a glucose meter's) has that one, and a
     * record from a device that gives neither has its own identifier.
     */
    public String getActivityID() {
        // Setting activityID back to null brings the fallback back, so the result is not null
        // while identifier is set.
        return activityID != null ? activityID : hashedActivityId != null ? hashedActivityId : identifier;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getHashedActivityId() {
        return hashedActivityId;
    }

    public void setHashedActivityId(String hashedActivityId) {
        this.hashedActivityId = hashedActivityId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUtcOffset() {
        return utcOffset;
    }

    public void setUtcOffset(String utcOffset) {
        this.utcOffset = utcOffset;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getOriginalSource() {
        return originalSource;
    }

    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    public String getSourcePeripheral() {
        return sourcePeripheral;
    }

    public void setSourcePeripheral(String sourcePeripheral) {
        this.sourcePeripheral = sourcePeripheral;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public Media[] getMedia() {
        return media;
    }

    public void setMedia(Media[] media) {
        this.media = media;
    }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }
}
