/*
 * Keeps one SessionData in memory, read once from the serializer in the constructor, and serves
 * both storage interfaces from it. Queue and image-map changes stay in memory until save writes
 * the whole object, while storeUser and setPeripheralData save at once. The getters return the
 * live collections, so callers change the stored state directly.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Both storages, over the data that the serializer reads at start and writes on each save. */
final class SessionStorageImpl implements SessionStorage, UserStorage {

    private final SessionDataSerializer serializer;
    private final SessionDataSerializer.SessionData data;
    private final File imageFolder;

    SessionStorageImpl(Context context, SessionDataSerializer serializer) {
        this.serializer = serializer;
        data = serializer.read();
        imageFolder = new File(context.getFilesDir(), "belnovel_images");
    }

    @Override
    public synchronized User getStoredUser() {
        return data.user;
    }

    @Override
    public synchronized void storeUser(User user) {
        data.user = user;
        save();
    }

    @Override
    public synchronized List<Record> getQueuedRecords() {
        return data.queuedRecords;
    }

    @Override
    public synchronized void addRecords(Collection<Record> records) {
        data.queuedRecords.addAll(records);
    }

    @Override
    public synchronized void removeRecord(Record record) {
        // Matches by identifier, not by equals, and removes every match, so a record that was
        // added twice leaves in one call.
        data.queuedRecords.removeIf(queued -> queued.getIdentifier().equals(record.getIdentifier()));
    }

    @Override
    public Map<String, Record> getImageRecordQueue() {
        return data.imageRecordQueue;
    }

    @Override
    public Map<String, String> getRecordImageMap() {
        return data.recordImageMap;
    }

    @Override
    public synchronized void saveImage(String identifier, Bitmap image) {
        // Files are named by identifier, so saving the same identifier again overwrites its file;
        // mkdirs creates the folder on first use.
        File file = new File(imageFolder, identifier + ".png");
        imageFolder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The path is recorded only after the write ended without an IOException.
            data.recordImageMap.put(identifier, file.getPath());
        } catch (IOException e) {
            BelnovelLog.e(e, "The record's image could not be stored");
        }
    }

    @Override
    public synchronized void deleteFile(String identifier) {
        String path = data.recordImageMap.get(identifier);
        // An identifier with no image does nothing, and the map entry stays even after its file is
        // deleted.
        if (path != null && !new File(path).delete()) {
            BelnovelLog.w("Could not delete " + path);
        }
    }

    @Override
    public synchronized ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getPeripheralData(int peripheralId) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> stored = data.peripheralData.get(peripheralId);
        // An unknown id gets a fresh map that is not stored; changes to it are kept only once they
        // are passed to setPeripheralData.
        return stored != null ? stored : new ConcurrentHashMap<>();
    }

    @Override
    public synchronized void setPeripheralData(int peripheralId, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> peripheralData) {
        data.peripheralData.put(peripheralId, peripheralData);
        save();
    }

    @Override
    public synchronized void clearQueue() {
        for (String identifier : data.recordImageMap.keySet()) {
            // deleteFile takes this instance's lock again and only reads the map, so the loop over
            // its keys is not disturbed.
            deleteFile(identifier);
        }
        // Nothing here saves, so the file on disk keeps the old queue until the next save.
        data.queuedRecords.clear();
        data.imageRecordQueue.clear();
        data.recordImageMap.clear();
    }

    @Override
    public synchronized void save() {
        serializer.write(data);
    }
}
