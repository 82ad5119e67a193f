package net.belvevo.sdk.rewardedad.internal.ui;

public class DisplayDimension {

  /** Screen width in pixels. */
  public final int widthPixels;
  /** Screen height in pixels. */
  public final int heightPixels;
  /** Screen density. */
  public final float density;

  /**
   * Instantiates struct.
   *
   * @param widthPixels Screen width
   * @param heightPixels Screen height
   * @param density Screen density
   */
  public DisplayDimension(int widthPixels, int heightPixels, float density) {
    this.widthPixels = widthPixels;
    this.heightPixels = heightPixels;
    this.density = density;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DisplayDimension that = (DisplayDimension) o;

    if (widthPixels != that.widthPixels) {
      return false;
    }
    if (heightPixels != that.heightPixels) {
      return false;
    }
    return Float.compare(that.density, density) == 0;
  }

  @Override
  public int hashCode() {
    int result = widthPixels;
    result = 31 * result + heightPixels;
    result = 31 * result + (density != +0.0f ? Float.floatToIntBits(density) : 0);
    return result;
  }
}
