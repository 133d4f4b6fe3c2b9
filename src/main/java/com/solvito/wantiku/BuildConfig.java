package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.WNKzikao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WNK_z_zikao";
  public static final int VERSION_CODE = 1030;
  public static final String VERSION_NAME = "1.0.3.0";
}
