/*
 * Sends every log call through one replaceable Logger. By default this is a lambda that picks the
 * android.util.Log method for the priority, under a fixed tag. The level methods only choose the
 * priority, message and throwable; the byte overload logs the array as hex through ByteUtil.
 */
package com.belnovel.common;

import android.util.Log;

/**
 * The SDK's log. Messages go to Android's log under the tag "Belnovel", or to the Logger that the
 * app gives Configuration.Builder.customLogger.
 */
public final class BelnovelLog {

    public interface Logger {
        void log(int priority, String message, Throwable throwable);
    }

    private static final String TAG = "Belnovel";
    private static final Logger ANDROID_LOGGER = (priority, message, throwable) -> {
        switch (priority) {
            case Log.DEBUG:
                Log.d(TAG, message, throwable);
                break;
            case Log.INFO:
                Log.i(TAG, message, throwable);
                break;
            case Log.WARN:
                Log.w(TAG, message, throwable);
                break;
            // Any other priority, such as VERBOSE or ASSERT, is logged as an error.
            default:
                Log.e(TAG, message, throwable);
        }
    };
    /**
     * Volatile, so a logger set on one thread is used by later calls on any other thread.
     */
    private static volatile Logger logger = ANDROID_LOGGER;

    private BelnovelLog() {
    }

    /** A null logger restores Android's log. */
    public static void setLogger(Logger custom) {
        logger = custom != null ? custom : ANDROID_LOGGER;
    }

    public static void d(String message) {
        logger.log(Log.DEBUG, message, null);
    }

    /**
     * A null array logs an empty message, because bytesToHexString returns an empty string for
     * null.
     */
    public static void d(byte[] bytes) {
        logger.log(Log.DEBUG, ByteUtil.bytesToHexString(bytes), null);
    }

    public static void d(Throwable throwable) {
        // String.valueOf gives "null" instead of failing when the throwable is null.
        logger.log(Log.DEBUG, String.valueOf(throwable), throwable);
    }

    public static void i(String message) {
        logger.log(Log.INFO, message, null);
    }

    public static void w(String message) {
        logger.log(Log.WARN, message, null);
    }

    public static void w(Throwable throwable, String message) {
        logger.log(Log.WARN, message, throwable);
    }

    public static void e(String message) {
        logger.log(Log.ERROR, message, null);
    }

    public static void e(Throwable throwable) {
        logger.log(Log.ERROR, String.valueOf(throwable), throwable);
    }

    public static void e(Throwable throwable, String message) {
        logger.log(Log.ERROR, message, throwable);
    }
}
