package app.weldenia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.weldenia";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;
  public static final String PLAY_PRODUCT_ID = "lifetime";
  public static final String PLAY_HOUSEHOLD_PRODUCT_ID = "household";
  public static final String LICENSE_BASE_URL = "https://play.licensing.example";
}
