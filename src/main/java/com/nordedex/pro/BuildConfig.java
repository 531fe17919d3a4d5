package com.nordedex.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordedex.pro.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.30-demo";
  public static final boolean DEMO = true;
}
