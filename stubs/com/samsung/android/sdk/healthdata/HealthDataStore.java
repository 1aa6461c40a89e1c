// Stand-in for Samsung Health's data SDK (not served by any registry; the data lives in the
// Samsung Health app): a small working replacement that keeps each data type's entries and the
// permissions the user granted in memory, in one store for the process, and answers reads over a
// time range for real.
package com.samsung.android.sdk.healthdata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HealthDataStore {

    /** One stored entry of a data type: its time span and its values by field name. */
    public static final class Entry {
        public final Instant start;
        public final Instant end;
        public final Map<String, Object> values;

        Entry(Instant start, Instant end, Map<String, Object> values) {
            this.start = start;
            this.end = end;
            this.values = values;
        }
    }

    private static final HealthDataStore INSTANCE = new HealthDataStore();

    private final Map<String, List<Entry>> entries = new HashMap<>();
    private final Set<String> granted = new HashSet<>();

    private HealthDataStore() {
    }

    public static HealthDataStore getInstance() {
        return INSTANCE;
    }

    public synchronized void setPermission(String dataType, boolean isGranted) {
        if (isGranted) {
            granted.add(dataType);
        } else {
            granted.remove(dataType);
        }
    }

    public synchronized boolean isPermissionAcquired(String dataType) {
        return granted.contains(dataType);
    }

    public synchronized void insert(String dataType, Instant start, Instant end, Map<String, Object> values) {
        entries.computeIfAbsent(dataType, type -> new ArrayList<>()).add(new Entry(start, end, new HashMap<>(values)));
    }

    /** The entries of the type that start in [from, to), oldest first; refused without the user's permission. */
    public synchronized List<Entry> read(String dataType, Instant from, Instant to) {
        if (!granted.contains(dataType)) {
            throw new SecurityException("No permission to read " + dataType);
        }
        List<Entry> found = new ArrayList<>();
        for (Entry entry : entries.getOrDefault(dataType, List.of())) {
            if (!entry.start.isBefore(from) && entry.start.isBefore(to)) {
                found.add(entry);
            }
        }
        found.sort((a, b) -> a.start.compareTo(b.start));
        return found;
    }

    /** Forgets every entry and permission, as a reinstalled Samsung Health app would. */
    public synchronized void clear() {
        entries.clear();
        granted.clear();
    }
}
