package com.belririx.apascloud;

/** Auto-generated compile-time values. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belririx.apascloud";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
  public static final String APAS_API_BASE_URL = "https://api.cloud.example/api/v1/";
  public static final boolean APAS_PUSH_CONFIGURED = true;
}
