// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ConfigClient {
    private final FitnessStore store = FitnessStore.getInstance();

    /** Disconnects the app from Fit: its listeners and recordings end and its access is revoked. */
    public Task<Void> disableFit() {
        synchronized (store) {
            store.listeners.clear();
            store.recordings.clear();
            store.revokeAll();
        }
        return Tasks.forResult(null);
    }
}
