package com.selbevan.videolobby.video_lobby;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.selbevan.videolobby.video_lobby";
  public static final String BUILD_TYPE = "production";
}
