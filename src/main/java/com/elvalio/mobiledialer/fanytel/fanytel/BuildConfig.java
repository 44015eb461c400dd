package com.elvalio.mobiledialer.fanytel.fanytel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.senatel.bbcall";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4030060;
  public static final String VERSION_NAME = "4.3.6";
}
