/*
 * Holds shared VAST constants; the class cannot be instantiated.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

public class Constants {
  public static final int VAST_LINEAR_UNKNOWN_TIME = 0;

  private Constants() {
  }
}
