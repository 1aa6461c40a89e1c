package com.belnovel.mobile;

import android.graphics.Bitmap;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user's session: records submitted to it are queued and uploaded to the Acme API.
 * BelnovelMobile.initialize creates the one instance.
 */
public abstract class Session {

    static final String VALIDATE_CREDENTIALS_WORK = "belnovel_validate_credentials";

    public interface SessionConnectionListener {
        void onSessionStarted(User user);

        void onSessionStopped(User user, List<Record> records);
    }

    private static volatile Session instance;

    protected final AppComponent appComponent;
    protected WeakReference<SessionListener> sessionListener = new WeakReference<>(null);
    protected volatile UserComponent userComponent;
    private final List<SessionConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile boolean callbacksSilenced;

    Session(AppComponent app) {
        appComponent = app;
        // AppModule's builder has the stored user bound when there is one.
        if (app.getUserStorage().getStoredUser() != null) {
            userComponent = app.getUserComponentBuilder().build();
        }
    }

    public static Session getInstance() {
        return instance;
    }

    static void setInstance(Session session) {
        instance = session;
    }

    public abstract List<Record> getQueuedRecords();

    public abstract void submitRecord(Record record);

    public abstract void submitRecord(Record record, Bitmap photo);

    public abstract void submitRecords(Collection<Record> records);

    public User getUser() {
        return appComponent.getUserStorage().getStoredUser();
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = new WeakReference<>(listener);
    }

    public void addSessionConnectionListener(SessionConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeSessionConnectionListener(SessionConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Stores the user, binds the user's component and checks the credentials once a day with
     * ValidateCredentialsWorker.
     */
    public void startSession(User user) {
        appComponent.getUserStorage().storeUser(user);
        userComponent = appComponent.getUserComponentBuilder().bindUser(user).build();
        WorkManager.getInstance(appComponent.getAppContext()).enqueueUniquePeriodicWork(VALIDATE_CREDENTIALS_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ValidateCredentialsWorker.class, 1, TimeUnit.DAYS).build());
        for (SessionConnectionListener listener : connectionListeners) {
            listener.onSessionStarted(user);
        }
    }

    /**
     * Forgets the user and drops the records that were still queued, handing them to the listeners.
     * A session that has already ended is left as it is.
     */
    public void endSession() {
        User user;
        List<Record> unsent;
        synchronized (this) {
            user = getUser();
            if (user == null && userComponent == null) {
                return;
            }
            unsent = getQueuedRecords();
            callbacksSilenced = true;
            try {
                userComponent = null;
                appComponent.getUserStorage().storeUser(null);
                appComponent.getSessionQueue().clear();
                WorkManager.getInstance(appComponent.getAppContext()).cancelUniqueWork(VALIDATE_CREDENTIALS_WORK);
            } finally {
                callbacksSilenced = false;
            }
        }
        for (SessionConnectionListener listener : connectionListeners) {
            listener.onSessionStopped(user, unsent);
        }
    }

    /** True while the session is ending, when the queue's own callbacks are not passed on. */
    protected boolean callbacksAreSilenced() {
        return callbacksSilenced;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(int peripheralId) {
        return appComponent.getAppStorage().getPeripheralData(peripheralId);
    }

    public void setDataForBluetoothPeripheral(int peripheralId, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data) {
        appComponent.getAppStorage().setPeripheralData(peripheralId, data);
    }
}
