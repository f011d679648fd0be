package de.zalnevex.design;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beispielmarke.design";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "2.2";
  // Field from product flavor: Markenname
  public static final String MARKE = "Beispielmarke";
  public static final boolean STORE = true;
}
