package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "example.opencodex";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1915139;

  public static final String VERSION_NAME = "1.0.2";

  public static final String GOOGLE_WEB_CLIENT_ID = "";
}
