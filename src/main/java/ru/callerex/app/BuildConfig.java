package ru.callerex.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.callerex.passenger";
  public static final String MARK_API_BASE_URL = "https://ride-service.example/api/v1/";
  public static final String MARK_PUBLIC_BASE_URL = "https://ride-service.example/";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.67";
  public static final int VERSION_CODE = 67;
  public static final boolean DEBUG = false;
}
