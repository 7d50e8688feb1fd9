package at.zenladex.contactedit;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "at.zenladex.contactedit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "remote";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0";
}
