package hu.pelsavex.pelsavex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LINK_URL = "http://vir.shop.example/getLink/?webaruhaz";
  public static final String BUILD_VARIANT = "HU";
  public static final String DEF_URL = "https://vir.shop.example/webaruhaz";
  public static final String DEF_URL_LOCATION_TAG = "/hu";
  public static final String APPLICATION_ID = "com.pelsavex.pelsavex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huVersion";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.2.3";

  public static final String TEL_NUMBER = "+3600000000";
}
