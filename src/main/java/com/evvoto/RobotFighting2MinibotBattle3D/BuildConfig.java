package com.evvoto.RobotFighting2MinibotBattle3D;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvoto.RobotFighting2MinibotBattle3D";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sdk";
  public static final int VERSION_CODE = 332;
  public static final String VERSION_NAME = "3.0.3";
}
