/*
 * Declares an empty class in the screenshare package with no members.
 */
package com.selbevan.videolobby.video_lobby.ui.main.screenshare;

public class ScreenShareActivity {
}
