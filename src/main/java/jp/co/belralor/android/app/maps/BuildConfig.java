package jp.co.belralor.android.app.maps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.belralor.android.app.maps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "org";
  public static final int VERSION_CODE = 320;
  public static final String VERSION_NAME = "5.1.0";
}
