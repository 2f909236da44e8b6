package com.quarotor.branded;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quarotor.theriver1005";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TheRiver1005";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.3.7";
  public static final String GitHash = "6328992da";
}
