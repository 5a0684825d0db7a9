package com.symetix.main.aquatherm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.symetix.main.aquatherm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "3.0";
}
