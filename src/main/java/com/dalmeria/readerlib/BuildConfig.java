package com.dalmeria.readerlib;

public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.dalmeria.readerlib";
  public static final String LIBRARY_PACKAGE_NAME = "com.dalmeria.readerlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "joylitReader";
  public static final int VERSION_CODE = 1;
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0";
}
