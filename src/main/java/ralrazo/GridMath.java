/*
 * Each method scales by ten to the power of places, applies the matching Math rounding and scales
 * back. For example, floor(2.718, 1) takes floor(27.18) = 27 and returns 2.7.
 */
package ralrazo;

/**
 * Rounds values to a number of decimal places.
 */
final class GridMath {
  private GridMath() {
  }

  static double round(final double d, final int places) {
    final double f = Math.pow(10, places);
    return Math.round(d * f) / f;
  }

  static double floor(final double d, final int places) {
    final double f = Math.pow(10, places);
    return Math.floor(d * f) / f;
  }

  static double ceil(final double d, final int places) {
    final double f = Math.pow(10, places);
    return Math.ceil(d * f) / f;
  }
}
