package com.dortavik.tesseract.core.util;

/**
 * The program's version, as the build wrote it into the packaged jar's manifest.
 */
public final class VersionUtils {

  private VersionUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Null when the classes are not loaded from the packaged jar, as in tests.
   */
  public static String getVersion() {
    return VersionUtils.class.getPackage().getImplementationVersion();
  }
}
