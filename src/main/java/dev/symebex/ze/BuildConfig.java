package dev.symebex.ze;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.symebex.ze";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1";
  public static final int VERSION_CODE = 1;
}
