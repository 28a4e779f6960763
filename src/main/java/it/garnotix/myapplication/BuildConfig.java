package it.garnotix.myapplication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.garnotix.myapplication";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "inhouseProd";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "MediaStorebackup";
  public static final String FLAVOR_base = "inhouse";
  public static final String FLAVOR_environment = "prod";
  public static final String RELEASE_DATE = "2022/10/27 12:42";
}
