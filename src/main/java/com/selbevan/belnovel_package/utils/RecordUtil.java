package com.selbevan.belnovel_package.utils;

import androidx.recyclerview.widget.SortedList;

import com.selbevan.belnovel.belnovel.model.ReadingType;
import com.belnovel.mobile.record.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups records by reading type and by calendar day, newest first within each day group.
 */
public class RecordUtil {

    private final static String TAG = "com.selbevan.belnovel_package.utils.RecordUtil";

    private static final String DATE_FORMAT = "MMMM d, yyyy";

    /**
     * Used to sort a SortedList of Record objects from newest to oldest, and use equals
     * and hashCode to determine equality between record objects.
     */
    public static final SortedList.Callback<Record> SORTED_LIST_CALLBACK = new SortedList.Callback<Record>() {
        // Reverse timestamp order puts the newest record at index 0. Records with equal timestamps
        // compare as 0, and areItemsTheSame then decides whether they are the same entry.
        @Override
        public int compare(Record o1, Record o2) {
            //Sorted by newest, then oldest
            return o2.getTimestamp().compareTo(o1.getTimestamp());
        }

        // These notifications are no-ops, so lists built with this callback update no adapter.
        @Override
        public void onInserted(int position, int count) {

        }

        @Override
        public void onRemoved(int position, int count) {

        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {

        }

        @Override
        public void onChanged(int position, int count) {

        }

        @Override
        public boolean areContentsTheSame(Record oldItem, Record newItem) {
            return oldItem.hashCode() == newItem.hashCode();
        }

        @Override
        public boolean areItemsTheSame(Record item1, Record item2) {
            return item1.equals(item2);
        }
    };

    /**
     * Used to sort formatted dates in a TreeMap from newest to oldest.
     */
    public static final Comparator<String> STRING_DATE_COMPARATOR = new Comparator<String>() {
        // This uses the same pattern and locale as formatDate, so keys made by formatDate parse
        // back. The time of day is dropped, so ordering is per calendar day.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        @Override
        public int compare(String o1, String o2) {
            try {
                //Sorted by newest, then oldest
                return dateFormat.parse(o2).compareTo(dateFormat.parse(o1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A string that fails to parse compares equal to any other key, so a TreeMap using
            // this comparator treats it as matching whatever key it meets.
            return 0;
        }
    };

    /**
     * Format a date to a String.
     *
     * @param date The date to format
     * @return The formatted date String
     */
    public static String formatDate(Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Groups a Collection of Record into a Map where records are grouped by the date they occurred on.
     *
     * @param records The Collection of Record to group
     * @return The records grouped by formatted date, newest date first
     */
    public static Map<String, SortedList<Record>> groupByDate(final Collection<Record> records) {
        // Keys stay ordered newest day first. An empty collection gives an empty map.
        final Map<String, SortedList<Record>> groupedRecords = new TreeMap<>(STRING_DATE_COMPARATOR);

        SortedList<Record> sortedRecordList;

        String date;
        for (Record record : records) {
            date = formatDate(record.getTimestamp());
            sortedRecordList = groupedRecords.get(date);
            if (sortedRecordList == null) {
                sortedRecordList = new SortedList<>(Record.class, SORTED_LIST_CALLBACK);
                groupedRecords.put(date, sortedRecordList);
            }
            sortedRecordList.add(record);
        }
        return groupedRecords;
    }

    /**
     * Groups a Collection of Record into a Map where the first group level is based on the type,
     * and the second group level is based on the date.
     *
     * @param records The Collection of Record to group
     * @return The records grouped by reading type and then by formatted date
     */
    public static Map<ReadingType, Map<String, SortedList<Record>>> groupByTypeAndDate(final Collection<Record> records) {
        final Map<ReadingType, List<Record>> groupedRecords = new ConcurrentHashMap<>();

        List<Record> recordList;

        for (Record record : records) {
            ReadingType type = ReadingType.interpretFromRecord(record);
            recordList = groupedRecords.get(type);
            if (recordList == null) {
                recordList = new ArrayList<>();
                // ConcurrentHashMap rejects null keys, so a record whose type interprets to null
                // throws NullPointerException here.
                groupedRecords.put(type, recordList);
            }
            recordList.add(record);
        }

        // The order of types in the result is unspecified; only the inner date maps are ordered.
        final Map<ReadingType, Map<String, SortedList<Record>>> result = new ConcurrentHashMap<>();

        for (ReadingType type : groupedRecords.keySet()) {
            result.put(type, groupByDate(groupedRecords.get(type)));
        }

        return result;
    }

    /**
     * Inserts a Record into the Map where the first group level is based on the type,
     * and the second group level is based on the date. The inner SortedList stays sorted
     * as the record is added.
     *
     * @param groupedRecords Map to add the Record object to
     * @param record         Record to add
     */
    public static void insertRecordSorted(final Map<ReadingType, Map<String, SortedList<Record>>> groupedRecords,
                                          final Record record) {
        // Uses the same key format as groupByDate, so the lookup below finds groups built earlier.
        final String date = formatDate(record.getTimestamp());
        final ReadingType type = ReadingType.interpretFromRecord(record);

        Map<String, SortedList<Record>> groupedMap = groupedRecords.get(type);
        if (groupedMap == null) {
            // The new group already holds the record. The add below finds it through
            // areItemsTheSame and keeps a single entry, so the record is not listed twice.
            groupedMap = groupByDate(Collections.singletonList(record));
            groupedRecords.put(type, groupedMap);
        }
        SortedList<Record> datedRecords = groupedMap.get(date);
        if (datedRecords == null) {
            datedRecords = new SortedList<>(Record.class, SORTED_LIST_CALLBACK);
            groupedMap.put(date, datedRecords);
        }
        datedRecords.add(record);
    }

}
