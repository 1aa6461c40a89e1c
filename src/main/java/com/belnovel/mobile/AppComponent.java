package com.belnovel.mobile;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

/**
 * Holds the app-wide singletons that are handed out to the rest of the library.
 * <p/>
 * {@link AppModule} is the implementation that creates them.
 */
interface AppComponent {

    Context getAppContext();

    SessionStorage getAppStorage();

    ExecutorService getBackgroundExecutor();

    OkHttpClient getHttpClient();

    Executor getMainExecutor();

    SessionQueue getSessionQueue();

    UserComponent.Builder getUserComponentBuilder();

    /**
     * In AppModule this is the same object as getAppStorage, and every getter returns one instance
     * for the app's lifetime.
     */
    UserStorage getUserStorage();

    V1ApiService getV1ApiService();

    ValidateCredentialsService getValidationService();
}
