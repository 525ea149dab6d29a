package com.weldania.pinly;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f050030;
    public static int colorPrimaryDark = 0x7f050031;
    public static int colorAccent = 0x7f05002f;
    private color() {}
  }

  public static final class drawable {
    public static int splash = 0x7f0700fb;
    public static int ic_launcher_background = 0x7f0700a7;
    public static int ic_pinly_notif = 0x7f0700af;
    private drawable() {}
  }

  public static final class xml {
    public static int config = 0x7f120000;
    public static int file_paths = 0x7f120001;
    private xml() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int title_activity_main = 0x7f0f00bc;
    public static int package_name = 0x7f0f00af;
    public static int custom_url_scheme = 0x7f0f0041;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f10000b;
    public static int AppTheme_NoActionBar = 0x7f10000c;
    public static int AppTheme_NoActionBarLaunch = 0x7f10000d;
    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0002;
    public static int ic_launcher_foreground = 0x7f0d0001;
    private mipmap() {}
  }
}
