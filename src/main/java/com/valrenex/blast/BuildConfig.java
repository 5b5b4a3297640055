package com.valrenex.blast;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.valrenex.blast.nep";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nep";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from build type: release
}
