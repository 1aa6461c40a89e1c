/*
 * Routes record submissions from the public Session API into the user component's queue and relays
 * the queue's outcome callbacks to the app's SessionListener on the main executor. A submission
 * needs a user component and a stored user other than User.DEFAULT_USER. An HTTP 401 reported for
 * any queued record ends the session.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.util.Collection;
import java.util.List;

import retrofit2.HttpException;

final class SessionImpl extends Session implements QueueListener {

    SessionImpl(AppComponent app) {
        super(app);
        BelnovelLog.i("Loaded Acme user session");
        // Registering as the queue listener is what makes onError and onRecordProcessed receive
        // queue results.
        app.getSessionQueue().setQueueListener(this);
    }

    @Override
    public List<Record> getQueuedRecords() {
        return appComponent.getSessionQueue().getQueuedRecords();
    }

    @Override
    public void onError(Record record, Throwable throwable) {
        final SessionListener listener = sessionListener.get();
        if (listener != null && !callbacksAreSilenced()) {
            // The listener is read once into a local, so the posted task uses the same instance
            // that was checked for null.
            appComponent.getMainExecutor().execute(() -> listener.didFailToSubmitRecord(record, new Error(throwable)));
        }
        if (throwable instanceof HttpException) {
            HttpException he = (HttpException) throwable;
            // A 401 means the stored credentials were rejected, so the session is ended after the
            // listener has been notified.
            if (he.code() == 401) {
                endSession();
            }
        }
    }

    @Override
    public void onRecordProcessed(Record record) {
        final SessionListener listener = sessionListener.get();
        if (listener != null && !callbacksAreSilenced()) {
            appComponent.getMainExecutor().execute(() -> listener.didSubmitRecord(record));
        }
    }

    @Override
    public void submitRecord(Record record) {
        submitRecord(record, null);
    }

    @Override
    public void submitRecords(Collection<Record> records) {
        BelnovelLog.d("submitted records size is " + records.size());
        if (userComponent != null) {
            final User storedUser = appComponent.getUserStorage().getStoredUser();
            // For the default user the records are neither queued nor reported through onError,
            // unlike the single-record path.
            if (!User.DEFAULT_USER.equals(storedUser)) {
                userComponent.queueRecords(records);
            }
            BelnovelLog.d("Queued records size is " + appComponent.getAppStorage().getQueuedRecords().size());
        } else {
            // Without a user component, each record is reported as a separate failure.
            for (Record r : records) {
                onError(r, new InvalidUserException("Invalid User"));
            }
        }
    }

    @Override
    public void submitRecord(Record record, Bitmap photo) {
        if (userComponent == null) {
            onError(record, new InvalidUserException("Invalid User"));
        } else {
            final User storedUser = appComponent.getUserStorage().getStoredUser();
            if (User.DEFAULT_USER.equals(storedUser)) {
                BelnovelLog.w("Default User cannot perform this action");
                onError(record, new InvalidUserException("Default User cannot perform this action"));
            } else {
                userComponent.queueRecord(record, photo);
            }
        }
    }
}
