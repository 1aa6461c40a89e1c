package ly.count.dart.countly_flutter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ly.count.dart.countly_flutter";
  public static final String BUILD_TYPE = "production";
}
