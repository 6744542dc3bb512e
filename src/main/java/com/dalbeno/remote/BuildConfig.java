package com.dalbeno.remote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalbeno.remote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.10.3";
  public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
}
