package com.welvirix.hal9000;

/**
 * Автоматически сгенерированный класс — недоступен для редактирования.
 */
public final class BuildConfig {

  public static final String APPLICATION_ID = "com.welvirix.hal9000";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "1.0.4";
}
