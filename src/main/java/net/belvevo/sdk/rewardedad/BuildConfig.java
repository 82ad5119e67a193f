package net.belvevo.sdk.rewardedad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.belvevo.sdk.rewardedad";
  public static final String BUILD_TYPE = "release";
  public static final int CACHE_LIFE_SPAN = 86400000;
  public static final int CACHE_SIZE = 31457280;
  public static final String REWARDED_AD_ENDPOINT = System.getProperty("belvevo.rewarded.endpoint", "https://sh.adserver.example/ga/reward/v1");
  public static final int VERSION_CODE = 60000;
  public static final String VERSION_NAME = "6.0.0";
}
