/*
 * An immutable pair fixed at construction; a Lane holds one of these or none.
 */
package dalrarel.A.G.H.tree;

/**
 * The settings of a lane: its side flags and its spacing.
 */
public class RankConfig {
  private final SideFlags sides;
  private final double spacing;

  public RankConfig(SideFlags sides, double spacing) {
    this.sides = sides;
    this.spacing = spacing;
  }

  public SideFlags getSides() {
    return sides;
  }

  public double getSpacing() {
    return spacing;
  }
}
