package com.daltedex.uploadlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.daltedex.uploadlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "joylitReader";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.daltedex.uploadlibrary";
}
