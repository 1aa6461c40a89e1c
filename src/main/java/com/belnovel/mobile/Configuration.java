/*
 * Immutable set of optional dependencies collected by Builder and read by AppModule, which
 * substitutes its own default for each of the serializer, executors, services and queue left null.
 * Only the context is required. Public builder methods set the logger and serializer, while the
 * package-private with* methods let code in this package inject executors, API services and a
 * session queue.
 */
package com.belnovel.mobile;

import android.content.Context;

import com.belnovel.common.BelnovelLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Configurations are provided by the app when initializing {@link BelnovelMobile}, or by providing
 * a {@link Provider}.
 * <p>
 * The Configuration class holds all configuration properties of BelnovelMobile to be used in
 * the {@link AppModule}.
 */
public final class Configuration {

    /**
     * Each setter returns the same builder so calls can be chained. build() may be called more
     * than once, and each call copies the current field values into a new Configuration.
     */
    public static class Builder {

        private final Context application;
        private Executor callbackExecutor;
        private SessionDataSerializer serializer;
        private ExecutorService executorService;
        private V1ApiService apiService;
        private ValidateCredentialsService credentialsService;
        private BelnovelLog.Logger logger;
        private SessionQueue queue;

        /**
         * The context must be non-null, because build() calls getApplicationContext() on it.
         */
        public Builder(Context application) {
            this.application = application;
        }

        public Configuration build() {
            return new Configuration(application, serializer, executorService, callbackExecutor, apiService, credentialsService, logger, queue);
        }

        public Builder customLogger(BelnovelLog.Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder serializer(SessionDataSerializer serializer) {
            this.serializer = serializer;
            return this;
        }

        /**
         * This method is package-private, like the other with* setters, so apps outside this
         * package cannot replace these dependencies.
         */
        Builder withBackgroundExecutor(ExecutorService executor) {
            this.executorService = executor;
            return this;
        }

        Builder withCallbackExecutor(Executor callbackExecutor) {
            this.callbackExecutor = callbackExecutor;
            return this;
        }

        Builder withCredentialsApi(ValidateCredentialsService service) {
            this.credentialsService = service;
            return this;
        }

        Builder withQueue(SessionQueue queue) {
            this.queue = queue;
            return this;
        }

        Builder withV1ApiService(V1ApiService service) {
            this.apiService = service;
            return this;
        }
    }

    /**
     * Checked by BelnovelIntializer: when the startup context implements this, its configuration
     * replaces the default one.
     */
    public interface Provider {
        /**
         * BelnovelIntializer calls this during startup when the context implements this interface,
         * and passes the returned value to BelnovelMobile.initialize.
         */
        Configuration provide();
    }

    private final SessionDataSerializer dataSerializer;
    private final Context appContext;
    private final ExecutorService taskExecutor;
    private final Executor callbackExecutor;
    private final V1ApiService apiService;
    private final ValidateCredentialsService credentialsService;
    private final BelnovelLog.Logger logger;
    private final SessionQueue sessionQueue;

    Context getAppContext() {
        return appContext;
    }

    ExecutorService getBackgroundExecutor() {
        return taskExecutor;
    }

    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    ValidateCredentialsService getCredentialsService() {
        return credentialsService;
    }

    SessionDataSerializer getDataSerializer() {
        return dataSerializer;
    }

    BelnovelLog.Logger getLogger() {
        return logger;
    }

    SessionQueue getSessionQueue() {
        return sessionQueue;
    }

    V1ApiService getV1ApiService() {
        return apiService;
    }

    private Configuration(Context appContext, SessionDataSerializer dataSerializer, ExecutorService backgroundExecutor, Executor callbackExecutor, V1ApiService apiService, ValidateCredentialsService credentialsService, BelnovelLog.Logger logger, SessionQueue queue) {
        // Only the application context is kept, so a passed Activity is not held for the life of
        // the library.
        this.appContext = appContext.getApplicationContext();
        this.callbackExecutor = callbackExecutor;
        this.dataSerializer = dataSerializer;
        // A null executor, serializer, service or queue stays null here; AppModule checks each one
        // and supplies a default.
        taskExecutor = backgroundExecutor;
        this.apiService = apiService;
        this.credentialsService = credentialsService;
        this.logger = logger;
        sessionQueue = queue;
    }
}
