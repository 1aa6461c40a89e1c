package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The session's data kept on disk: the upload queue, its images and each peripheral's data. */
interface SessionStorage {

    List<Record> getQueuedRecords();

    void addRecords(Collection<Record> records);

    void removeRecord(Record record);

    /** Records, by identifier, whose image still waits for upload. */
    Map<String, Record> getImageRecordQueue();

    /** The image file of each record identifier. */
    Map<String, String> getRecordImageMap();

    void saveImage(String identifier, Bitmap image);

    /** Deletes the image file of the record identifier. */
    void deleteFile(String identifier);

    ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getPeripheralData(int peripheralId);

    void setPeripheralData(int peripheralId, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data);

    /** Forgets the queue and its images. */
    void clearQueue();

    /** Writes the data to disk. */
    void save();
}
