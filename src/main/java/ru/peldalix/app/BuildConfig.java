package ru.peldalix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.peldalix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.16";
  /** Base URL of the backend. */
  public static final String BASE_URL = System.getProperty("netlog.baseUrl", "https://service.example");
  /** Base URL for update downloads. */
  public static final String UPDATE_URL = System.getProperty("netlog.updateUrl", "https://updates.example");
}
