package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Reads and writes the session's data; SessionDataFileSerializer keeps it in a file. */
public interface SessionDataSerializer {

    /** The stored data, or empty data when nothing is stored. */
    SessionData read();

    void write(SessionData data);

    final class SessionData implements Serializable {
        private static final long serialVersionUID = 1L;

        User user;
        final ArrayList<Record> queuedRecords = new ArrayList<>();
        final LinkedHashMap<String, Record> imageRecordQueue = new LinkedHashMap<>();
        final HashMap<String, String> recordImageMap = new HashMap<>();
        final HashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> peripheralData = new HashMap<>();
    }
}
