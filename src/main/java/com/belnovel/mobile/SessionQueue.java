/*
 * Shared base for queues that upload records and photos. onRecordResponse and onMediaResponse take
 * the HTTP response for one record, clean up its persisted copy in storage on the background
 * executor, and report the outcome to the QueueListener through the callback executor. Every
 * storage change made in this class happens inside the lock object, so other code sharing the
 * storage can synchronize on the same lock.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Media;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.HttpException;
import retrofit2.Response;

abstract class SessionQueue {

    protected final Executor backgroundExecutor;
    private final Executor callbackExecutor;
    final SessionStorage sessionStorage;
    private QueueListener queueListener;
    final Object lock = new Object();

    SessionQueue(SessionStorage storage, Executor backgroundExecutor, Executor uiExecutor) {
        sessionStorage = storage;
        this.backgroundExecutor = backgroundExecutor;
        callbackExecutor = uiExecutor;
    }

    abstract void queueRecord(Record record, Bitmap photo);

    abstract void queueRecords(Collection<Record> records);

    /**
     * Does nothing here; subclasses may override it.
     */
    void clear() {

    }

    QueueListener getQueueListener() {
        return queueListener;
    }

    List<Record> getQueuedRecords() {
        // Returns a read-only copy, so later changes to storage do not show through and callers
        // cannot edit the queue.
        return Collections.unmodifiableList(new ArrayList<>(sessionStorage.getQueuedRecords()));
    }

    void onError(Record record, Throwable error) {
        callbackExecutor.execute(() -> {
            if (getQueueListener() != null) {
                getQueueListener().onError(record, error);
            }
        });
    }

    boolean onMediaResponse(Record record, Response<MediaResponse> response) {
        // For any status below 500, the stored image file and its entries in both maps are
        // removed; a 5xx response leaves them in place. The method returns true on success or on
        // any status of 400 or more, and false otherwise. Examples: a 201 is deleted and returns
        // true, a 503 is kept and returns true, and a 302 is deleted and returns false.
        if (response.code() <= 499) {
            backgroundExecutor.execute(() -> {
                synchronized (lock) {
                    sessionStorage.deleteFile(record.getIdentifier());
                    sessionStorage.getImageRecordQueue().remove(record.getIdentifier());
                    sessionStorage.getRecordImageMap().remove(record.getIdentifier());
                    sessionStorage.save();
                }
            });
        }
        if (response.isSuccessful()) {
            MediaResponse mediaResponse = response.body();
            if (mediaResponse != null && mediaResponse.media != null) {
                record.setMedia(new Media[]{mediaResponse.media});
            }
            callbackExecutor.execute(() -> {
                QueueListener listener = queueListener;
                if (listener != null) {
                    listener.onRecordProcessed(record);
                }
            });
            return true;
        } else if (response.code() >= 400) {
            callbackExecutor.execute(() -> onError(record, new HttpException(response)));
            return true;
        } else {
            return false;
        }
    }

    boolean onRecordResponse(Record record, Response<SingleRecordResponse> response) {
        // The same status rules as onMediaResponse apply here to the record itself. On success, a
        // returned record whose identifier is still in the image queue replaces that entry, and
        // the listener receives the server's record rather than the submitted one.
        if (response.code() <= 499) {
            backgroundExecutor.execute(() -> {
                synchronized (lock) {
                    sessionStorage.removeRecord(record);
                    sessionStorage.save();
                }
            });
        }
        if (response.isSuccessful()) {
            SingleRecordResponse recordResponse = response.body();
            if (recordResponse != null && recordResponse.getRecord() != null) {
                final Record responseRecord = recordResponse.getRecord();
                if (sessionStorage.getImageRecordQueue().containsKey(responseRecord.getIdentifier())) {
                    backgroundExecutor.execute(() -> {
                        synchronized (lock) {
                            sessionStorage.getImageRecordQueue().put(responseRecord.getIdentifier(), responseRecord);
                            sessionStorage.save();
                        }
                    });
                }
                callbackExecutor.execute(() -> {
                    if (getQueueListener() != null) {
                        getQueueListener().onRecordProcessed(responseRecord);
                    }
                });
            }
            return true;
        } else if (response.code() >= 400) {
            callbackExecutor.execute(() -> onError(record, new HttpException(response)));
            return true;
        } else {
            return false;
        }
    }

    void setQueueListener(QueueListener queueListener) {
        this.queueListener = queueListener;
    }
}
