/*
 * Builds the library's shared objects once from a Configuration and hands them out through the
 * AppComponent getters. Each optional dependency in the Configuration is used when non-null;
 * otherwise a default is created: Retrofit API services over one OkHttp client, a cached thread
 * pool, session storage with a default serializer and a queue built on WorkManager. The
 * constructor's order matters, because later steps read objects that earlier steps built. The user
 * component builder comes back already bound to whatever user storage holds.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkManager;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.BelnovelLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class AppModule implements AppComponent {

    private static final Executor mainExecutor = task -> new Handler(Looper.getMainLooper()).post(task);
    private final Context appContext;
    private final ExecutorService backgroundExecutor;
    private final OkHttpClient httpClient;
    private final Executor callbackExecutor;
    private final V1ApiService v1ApiService;
    private final ValidateCredentialsService validateCredentialService;
    private final SessionStorageImpl appStorage;
    private final SessionQueue sessionQueue;
    private final UserComponent.Builder userComponentBuilder;

    AppModule(Configuration configuration) {
        appContext = configuration.getAppContext();
        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Response response = chain.proceed(chain.request());
                    if (response.isRedirect()) {
                        String nextRedirect = response.header("Location");
                        HttpUrl redirectUrl = nextRedirect != null && !nextRedirect.isEmpty()
                                ? request.url().resolve(nextRedirect)
                                : null;
                        if (redirectUrl != null && isSameOrigin(request.url(), redirectUrl)) {
                            // The redirect response is closed before the second request so its
                            // connection and body are released.
                            response.close();
                            return chain.proceed(request.newBuilder()
                                    .url(redirectUrl)
                                    .build());
                        }
                    }
                    return response;
                })
                .addInterceptor(new BelnovelApiLogger())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.belnovel_api_url)
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance()))
                .client(httpClient)
                .build();
        // A service given in the Configuration replaces the Retrofit-generated one. Both generated
        // services share the client above and the Gson instance from GsonUtil.
        v1ApiService = configuration.getV1ApiService() != null ? configuration.getV1ApiService() : retrofit.create(V1ApiService.class);
        validateCredentialService = configuration.getCredentialsService() != null ? configuration.getCredentialsService() : retrofit.create(ValidateCredentialsService.class);
        // This is assigned before the session queue is created, because createSessionQueue
        // receives it through getBackgroundExecutor().
        backgroundExecutor = configuration.getBackgroundExecutor() != null ? configuration.getBackgroundExecutor() : Executors.newCachedThreadPool();
        callbackExecutor = configuration.getCallbackExecutor() != null ? configuration.getCallbackExecutor() : mainExecutor;
        // One SessionStorageImpl backs both getAppStorage() and getUserStorage(). It must exist
        // before the session queue and the stored-user lookup that follow.
        appStorage = new SessionStorageImpl(configuration.getAppContext(), configuration.getDataSerializer() != null ? configuration.getDataSerializer() : new SessionDataFileSerializer(appContext));
        sessionQueue = (configuration.getSessionQueue() != null) ? configuration.getSessionQueue() : createSessionQueue(appContext, appStorage, getBackgroundExecutor(), getMainExecutor());
        User storedUser = appStorage.getStoredUser();
        UserComponent.Builder userComponentBuilder = UserModule.builder()
                .appComponent(this);
        // With no stored user the builder is returned unbound, and its build() throws until
        // bindUser is called.
        this.userComponentBuilder = storedUser != null ? userComponentBuilder.bindUser(storedUser) : userComponentBuilder;
    }

    private static boolean isSameOrigin(HttpUrl original, HttpUrl target) {
        return original.scheme().equals(target.scheme())
                && original.host().equalsIgnoreCase(target.host())
                && original.port() == target.port();
    }

    private static SessionQueue createSessionQueue(Context context, SessionStorage storage, Executor queueExecutor, Executor uiExecutor) {
        try {
            // An application that implements WorkManager's Configuration.Provider is left to
            // supply its own configuration; otherwise WorkManager is set up with defaults. If
            // WorkManager was already set up, initialize throws IllegalStateException, which is
            // only logged so queue creation still goes ahead.
            if (!(((context.getApplicationContext()) instanceof androidx.work.Configuration.Provider))) {
                //If WorkManager is not initialized and the local app does not provide a Configuration
                //WorkManager will be initialized here.
                WorkManager.initialize(context.getApplicationContext(), new androidx.work.Configuration.Builder().build());
            }
        } catch (IllegalStateException ise) {
            BelnovelLog.i("WorkManager already initialized");
        }
        return new WorkManagerQueue(storage, WorkManager.getInstance(context), queueExecutor, uiExecutor);
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    @Override
    public SessionStorage getAppStorage() {
        return appStorage;
    }

    @Override
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public SessionQueue getSessionQueue() {
        return sessionQueue;
    }

    @Override
    public UserComponent.Builder getUserComponentBuilder() {
        return userComponentBuilder;
    }

    @Override
    public UserStorage getUserStorage() {
        return appStorage;
    }

    @Override
    public V1ApiService getV1ApiService() {
        return v1ApiService;
    }

    @Override
    public ValidateCredentialsService getValidationService() {
        return validateCredentialService;
    }
}
