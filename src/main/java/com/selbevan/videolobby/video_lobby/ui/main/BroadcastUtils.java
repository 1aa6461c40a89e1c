/*
 * Sends and receives an in-app signal that starts or stops a timer, using LocalBroadcastManager so
 * the intents stay inside the process. Both senders build an intent with the
 * UPDATE_COUNT_DOWN_TIMER action and a boolean START_TIMER extra. The register method filters on
 * that same action, so a receiver sees only these timer intents.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastUtils {
    public static final String UPDATE_COUNT_DOWN_TIMER = "UPDATE_COUNT_DOWN_TIMER";
    /**
     * Extra key for the timer command: true means start and false means stop.
     */
    public static final String START_TIMER = "START_TIMER";

    /**
     * registers a local broadcast receiver for count-up timer updates.
     *
     * @param context                   context
     * @param closePreviewBroadcastReceiver receiver for timer updates.
     */
    public static void registerCountUpReceiverBroadcastReceiver(final Context context, BroadcastReceiver closePreviewBroadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter(UPDATE_COUNT_DOWN_TIMER);
        // The same receiver instance must later be passed to unRegisterLocalBroadcastReceiver to
        // remove it.
        LocalBroadcastManager.getInstance(context).registerReceiver(closePreviewBroadcastReceiver, intentFilter);
    }

    /**
     * remove a local broadcast receiver.
     *
     * @param context                   context
     * @param closePreviewBroadcastReceiver receiver to remove.
     */
    public static void unRegisterLocalBroadcastReceiver(final Context context, BroadcastReceiver closePreviewBroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(closePreviewBroadcastReceiver);
    }

    /**
     * Sends local broadcast.
     *
     * @param context context
     * @param broadcastIntent Broadcast Intent.
     */
    private static void sendLocalBroadcast(final Context context, Intent broadcastIntent) {
        Log.d("BroadcastUtils", "Sending local broadcast");
        // Receivers registered for the intent's action get it later on the main thread, not during
        // this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void sendStartCountUpTimerLocalBroadcast(final Context context) {
        Log.d("BroadcastUtils", "Sending local broadcast");
        Intent broadcastIntent = new Intent(UPDATE_COUNT_DOWN_TIMER);
        broadcastIntent.putExtra(START_TIMER, true);
        sendLocalBroadcast(context, broadcastIntent);
    }

    public static void sendStopCountUpTimerLocalBroadcast(final Context context) {
        Log.d("BroadcastUtils", "Sending local broadcast");
        Intent broadcastIntent = new Intent(UPDATE_COUNT_DOWN_TIMER);
        broadcastIntent.putExtra(START_TIMER, false);
        sendLocalBroadcast(context, broadcastIntent);
    }
}
