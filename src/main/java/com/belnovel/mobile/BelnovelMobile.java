package com.belnovel.mobile;

import android.content.Context;

import com.belnovel.common.BelnovelLog;

/** The SDK's entry point: initialize builds the app's components and the Session. */
public final class BelnovelMobile {

    private static volatile BelnovelMobile instance;

    private final AppComponent appComponent;

    private BelnovelMobile(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    /** Builds AppModule and the SessionImpl from the configuration, replacing any earlier ones. */
    public static synchronized void initialize(Configuration configuration) {
        BelnovelLog.setLogger(configuration.getLogger());
        AppModule appModule = new AppModule(configuration);
        instance = new BelnovelMobile(appModule);
        Session.setInstance(new SessionImpl(appModule));
    }

    /** The SDK after BelnovelIntializer has run; initializes it with the default configuration if it has not. */
    public static BelnovelMobile getInstance(Context context) {
        if (instance == null) {
            synchronized (BelnovelMobile.class) {
                if (instance == null) {
                    initialize(new Configuration.Builder(context).build());
                }
            }
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.appComponent.getAppContext();
    }

    AppComponent getAppComponent() {
        return appComponent;
    }
}
