/*
 * Defaults: nothing before the source or after the target and 20 between nodes, so
 * NodeShifter.getGap yields at least 20 with these.
 */
package layout.seriesparallel;

/**
 * The lengths an edge asks for: from node to node at least the minimum length, and at least the
 * source and target lengths before it leaves its source and after it meets its target. The layouter
 * keeps its nodes this far apart, or its minimum spacing if that is more.
 */
public class Preprocessor {
  public double getSourceLength() {
    return 0;
  }

  public double getMinLength() {
    return 20;
  }

  public double getTargetLength() {
    return 0;
  }
}
