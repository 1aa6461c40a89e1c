/*
 * Every test's setup calls start, which boots the SDK as the app would and then swaps its network
 * and threading for test versions. These are a local API server holding the test user's
 * credentials, Retrofit services aimed at that server, WorkManager on a synchronous executor, and
 * a background executor that runs jobs in the caller's thread. Because of that last executor, a
 * submission's network call finishes inside the submitting call. idle then runs whatever was
 * posted to the main looper, and tests call it before checking results.
 */
package com.belnovel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovel.common.GsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import acme.AcmeApiServer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Points the SDK at the Acme API replacement, with WorkManager's test support and work run in place. */
public final class SdkTestHost {

    /**
     * The organisation, user and token that the server accepts. Tests look up stored records with
     * the same "org1" and "user1" ids.
     */
    public static final User USER = new User("org1", "user1", "token1");

    /** Starts the app as Android does (its manifest's startup provider), then repoints the SDK. */
    public static AcmeApiServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app: androidx.startup's record of the last one goes.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        // Setting up the provider runs the startup initializers, as an app launch would, before
        // the SDK is configured below.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.selbevan.belnovel_package.androidx-startup");
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AcmeApiServer server = new AcmeApiServer();
        // The server accepts only this user and token. Tests later call setUser with another token
        // so the stored token gets rejected.
        server.setUser(USER.getOrganizationID(), USER.getBelnovelUserID(), USER.getAccessToken());
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.baseUrl())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance())).build();
        BelnovelMobile.initialize(new Configuration.Builder(context)
                .withV1ApiService(retrofit.create(V1ApiService.class))
                .withCredentialsApi(retrofit.create(ValidateCredentialsService.class))
                .withBackgroundExecutor(new InPlaceExecutor())
                .build());
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each task on the calling thread before execute returns. Shutdown does nothing, the
     * executor never reports itself shut down, and awaiting termination returns true at once.
     */
    private static final class InPlaceExecutor extends AbstractExecutorService {
        public void execute(Runnable command) {
            command.run();
        }

        public void shutdown() {
        }

        public List<Runnable> shutdownNow() {
            return List.of();
        }

        public boolean isShutdown() {
            return false;
        }

        public boolean isTerminated() {
            return false;
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }
}
