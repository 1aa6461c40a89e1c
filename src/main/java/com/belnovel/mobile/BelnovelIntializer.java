/*
 * Runs at app startup through androidx.startup: it sets up package access, initializes
 * BelnovelMobile with a Configuration and returns the resulting Session singleton.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.startup.Initializer;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;

import java.util.Collections;
import java.util.List;

/**
 * Initializes the Session in the Android Lifecycle
 */
public class BelnovelIntializer implements Initializer<Session> {

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // No other initializers have to run first.
        return Collections.emptyList();
    }

    @Override
    public Session create(Context context) {
        try {
            PackageAccess.init(context);
        } catch (PackageAccessException ex) {
            BelnovelLog.e(ex);
        }
        // A context implementing Configuration.Provider supplies its own settings; otherwise every
        // optional setting is left at its default.
        if (context instanceof Configuration.Provider) {
            BelnovelMobile.initialize(((Configuration.Provider) context).provide());
        } else {
            BelnovelMobile.initialize(new Configuration.Builder(context).build());
        }
        return Session.getInstance();
    }
}
