// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The app's recording subscriptions of data types. */
public final class RecordingClient {
    private final FitnessStore store = FitnessStore.getInstance();

    public Task<Void> unsubscribe(DataType dataType) {
        synchronized (store) {
            store.recordings.remove(dataType);
        }
        return Tasks.forResult(null);
    }
}
