package com.solrelor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solrelor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 80000248;
  public static final String VERSION_NAME = "2.4.8";
}
