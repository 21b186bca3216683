package lv.taltavex.nfcprobe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "lv.taltavex.nfcprobe";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.43-43";
}
