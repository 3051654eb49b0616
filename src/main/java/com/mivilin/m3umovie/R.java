package com.mivilin.m3umovie;

public final class R {
  private R() {}
  public static final class drawable {
    public static int banner = 2131034113;
    public static int ic_launcher = 2131034201;
    private drawable() {}
  }
  public static final class style {
    public static int Theme_M3U = 2131492911;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 2131623936;
    public static int network_security_config = 2131623937;
    private xml() {}
  }
}
