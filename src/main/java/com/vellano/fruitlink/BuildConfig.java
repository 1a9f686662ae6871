package com.vellano.fruitlink;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellano.fruitlink";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "11.1.15";
  public static final int VERSION_CODE = 140011124;
}
