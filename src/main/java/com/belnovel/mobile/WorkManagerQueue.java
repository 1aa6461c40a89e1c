/*
 * Persists records, and optional photos, in SessionStorage on a background executor, then
 * schedules one uniquely named WorkManager job to upload them. Storage writes happen under the
 * queue's lock, and UploadWorker takes the same lock to copy the image queue. UploadWorker reads
 * the stored user and the API from the app component. It posts each queued record, then posts
 * images only for records that were accepted, and passes every response back to the queue. Server
 * errors (5xx) and dropped connections end in a retry; other failures do not.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** A SessionQueue whose records and images are uploaded by UploadWorker through WorkManager. */
final class WorkManagerQueue extends SessionQueue {

    /**
     * The unique work name shared by scheduleUpload and clear, so clear cancels the same chain
     * that queuing builds.
     */
    static final String UPLOAD_WORK = "belnovel_upload";

    private final WorkManager workManager;

    WorkManagerQueue(SessionStorage storage, WorkManager workManager, Executor queueExecutor, Executor uiExecutor) {
        super(storage, queueExecutor, uiExecutor);
        this.workManager = workManager;
    }

    @Override
    void queueRecord(Record record, Bitmap photo) {
        // Storage is written off the caller's thread, and the upload is scheduled only after the
        // save has finished and the lock is released.
        backgroundExecutor.execute(() -> {
            synchronized (lock) {
                sessionStorage.addRecords(Collections.singletonList(record));
                if (photo != null) {
                    sessionStorage.saveImage(record.getIdentifier(), photo);
                    // Only records with a photo enter the image queue, which UploadWorker reads
                    // after the records are posted.
                    sessionStorage.getImageRecordQueue().put(record.getIdentifier(), record);
                }
                sessionStorage.save();
            }
            scheduleUpload();
        });
    }

    @Override
    void queueRecords(Collection<Record> records) {
        backgroundExecutor.execute(() -> {
            synchronized (lock) {
                sessionStorage.addRecords(records);
                sessionStorage.save();
            }
            scheduleUpload();
        });
    }

    @Override
    void clear() {
        // Runs on the caller's thread, cancelling pending upload work before the queue is emptied.
        workManager.cancelUniqueWork(UPLOAD_WORK);
        synchronized (lock) {
            sessionStorage.clearQueue();
            sessionStorage.save();
        }
    }

    private void scheduleUpload() {
        // APPEND_OR_REPLACE chains the new request after a pending one instead of dropping it, and
        // starts a fresh chain when the previous one failed or was cancelled.
        workManager.enqueueUniqueWork(UPLOAD_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(UploadWorker.class).build());
    }

    /**
     * Posts each queued record, then the images of the records that reached the server, and hands
     * each response to the queue. A 5xx answer or no connection leaves the rest for a retry.
     */
    public static final class UploadWorker extends Worker {

        private static final MediaType PNG = MediaType.get("image/png");

        public UploadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public Result doWork() {
            AppComponent app = BelnovelMobile.getInstance(getApplicationContext()).getAppComponent();
            User user = app.getUserStorage().getStoredUser();
            // With no signed-in user nothing is posted, and success keeps WorkManager from
            // retrying; the records stay in storage.
            if (user == null || User.DEFAULT_USER.equals(user)) {
                return Result.success();
            }
            SessionQueue queue = app.getSessionQueue();
            SessionStorage storage = app.getAppStorage();
            V1ApiService api = app.getV1ApiService();
            Set<String> notSent = new HashSet<>();
            boolean retry = false;
            try {
                for (Record record : queue.getQueuedRecords()) {
                    retrofit2.Response<SingleRecordResponse> response = api.submitRecord(user.getOrganizationID(),
                            user.getBelnovelUserID(), user.getAccessToken(), record).execute();
                    queue.onRecordResponse(record, response);
                    if (!response.isSuccessful()) {
                        notSent.add(record.getIdentifier());
                        // Only 5xx answers ask for a retry: 503 does, 400 does not.
                        retry |= response.code() > 499;
                    }
                }
                Map<String, Record> images;
                synchronized (queue.lock) {
                    // A copy taken under the queue's lock, so queueRecord can add images while
                    // this loop posts them.
                    images = new LinkedHashMap<>(storage.getImageRecordQueue());
                }
                for (Record record : images.values()) {
                    String path = storage.getRecordImageMap().get(record.getIdentifier());
                    // An image whose record failed, or that has no saved file, is not posted in
                    // this run.
                    if (notSent.contains(record.getIdentifier()) || path == null) {
                        continue;
                    }
                    MultipartBody.Part image = MultipartBody.Part.createFormData("image", record.getIdentifier() + ".png",
                            RequestBody.create(new File(path), PNG));
                    retrofit2.Response<MediaResponse> response = api.submitMedia(user.getOrganizationID(),
                            user.getBelnovelUserID(), user.getAccessToken(), record.getIdentifier(), image).execute();
                    queue.onMediaResponse(record, response);
                    retry |= response.code() > 499;
                }
            } catch (IOException e) {
                BelnovelLog.w(e, "Upload interrupted; retrying later");
                // A network error ends the run at that point; records and images not yet posted
                // wait for the retry.
                return Result.retry();
            }
            return retry ? Result.retry() : Result.success();
        }
    }
}
