package com.belnovel.mobile.auth;

import android.content.Context;

/**
 * The SDK's licence check. A licence is issued by the SDK's maker for one app and verified with
 * the maker's key; this build ships neither, so no feature is granted and every licensed call is
 * refused.
 */
public final class PackageAccess {

    public enum Feature {
        AGGREGATOR, BLE
    }

    private PackageAccess() {
    }

    /** Looks for the app's licence; without a valid one it throws, and nothing is granted. */
    public static void init(Context context) {
        throw new PackageAccessException("No valid licence for " + context.getPackageName() + ": no SDK feature is granted");
    }

    public static boolean hasAccess(Feature feature) {
        return false;
    }

    public static void throwAccessException(Feature feature) {
        throw new PackageAccessException("The SDK licence does not grant " + feature);
    }
}
