/*
 * Carries four fixed numbers for the layering step. All are final and set only in the constructor,
 * so an instance never changes after it is made and the getters can be read in any order.
 */
package dalrarel.layout.mapping.balance;

import dalrarel.A.G.H.tree.LayerSettings;

/**
 * How the height of a node counts when nodes are put into layers: its height times the scale
 * factor plus twice the padding, kept between the smallest and the largest height.
 */
public class BalanceSettings implements LayerSettings {
  private final double minHeight;
  private final double maxHeight;
  private final double padding;
  private final double scaleFactor;

  /**
   * Arguments are stored as given, in the order min height, max height, padding, scale factor; all
   * four are doubles, so swapping two of them still compiles.
   */
  public BalanceSettings(double minHeight, double maxHeight, double padding, double scaleFactor) {
    this.minHeight = minHeight;
    this.maxHeight = maxHeight;
    this.padding = padding;
    this.scaleFactor = scaleFactor;
  }

  public double getMinHeight() {
    return minHeight;
  }

  public double getMaxHeight() {
    return maxHeight;
  }

  public double getPadding() {
    return padding;
  }

  public double getScaleFactor() {
    return scaleFactor;
  }
}
