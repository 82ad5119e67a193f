package net.belvevo.sdk.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.belvevo.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION_MAJOR = "6";
  public static final String SDK_VERSION_MINOR = "0";
  public static final String SDK_VERSION_PATCH = "0";
  public static final int HTTP_CONNECTION_TIME_OUT = 5000;
  public static final int HTTP_DATA_TIME_OUT = 5000;
  public static final String AD_ENDPOINT = System.getProperty("belvevo.ad.endpoint", "https://sh.adserver.example/ad/v1");
  public static final int VERSION_CODE = 60000;
  public static final String VERSION_NAME = "6.0.0";
}
