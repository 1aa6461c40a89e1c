/*
 * Holds process-wide static state shared across the video lobby: user and room ids, token, name,
 * contacts, and a weakly held activity.
 */
package com.selbevan.videolobby.video_lobby;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.List;

public class PluginData {
    public static final String CONNECT_VIDEO = "CONNECT_VIDEO";
    public static final String PLAY_VIDEO = "PLAY_VIDEO";
    public static String comUserId, comUserId1, roomId, acsToken, fullName;
    public static List<Contact> contactList;

    public static WeakReference<Activity> activity;

    /**
     * Returns null once the activity has been collected; throws if activity was never assigned.
     */
    public static Activity getCallingActivity() {
        return activity.get();
    }
}
