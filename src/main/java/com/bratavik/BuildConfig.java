package com.bratavik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bratavik.merch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "merch";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.1.11";
  public static final String APP_EDITION = "merch";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
