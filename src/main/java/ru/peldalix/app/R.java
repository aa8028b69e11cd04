package ru.peldalix.app;

/**
 * Resource ids.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a_0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_Netlog = 0x7f0b_000a;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f05_0006;
    public static int ic_launcher_foreground = 0x7f05_0007;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f09_0000;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0d_0000;
  }
}
