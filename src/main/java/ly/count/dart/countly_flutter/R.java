package ly.count.dart.countly_flutter;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_message = 2131165368;

    private drawable() {}
  }
}
