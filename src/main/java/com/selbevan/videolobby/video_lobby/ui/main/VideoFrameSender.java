/*
 * Declares an empty public class with no fields or methods.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

public class VideoFrameSender {}
