package kr.co.sysavan.washhands_android_googlemarket.resources;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int defaultNotificationColor = 0x7f0500c9;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f120000;
  }
}
