package org.rennodor.scanshop.my;

/**
 * Build constants of the Malaysia client build.
 */
public final class BuildConfig {
  /** scanner flavour of the build ("android" or "zebra") */
  public static final String SCANNER = "android";
}
