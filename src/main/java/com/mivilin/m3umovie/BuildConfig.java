package com.mivilin.m3umovie;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mivilin.m3umovie";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "7.0";
  public static final String SERVER_URL = System.getProperty("m3u.server", "https://stream.example");
}
