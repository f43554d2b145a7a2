/*
 * A mutable record per node group: the offsets and width hint are inputs, and base, extent and
 * level are outputs written after layout. Ordering uses only the key, so descriptors with equal
 * keys compare as 0 whatever their other fields hold.
 */
package dalrarel.A.G.H.tree;

/**
 * Describes the band that a layered layout keeps a set of nodes in: the room before and after the
 * nodes, the smallest width, and, once laid out, where the band starts, its width and its place
 * among the bands. Descriptors are ordered by their keys.
 */
public class NodeDescriptor implements Comparable {
  /**
   * Every key compared must accept the other keys in its compareTo, or sorting the descriptors
   * fails.
   */
  private final Comparable key;
  private double offsetA;
  private double offsetB;
  private double widthHint;
  private boolean reversed;
  private double base;
  private double extent;
  /**
   * Starts at -1 so a band not yet placed differs from band 0; the double fields start at 0.0.
   */
  private int level = -1;

  public NodeDescriptor(Comparable key) {
    this.key = key;
  }

  public int compareTo(Object o) {
    // Casting o means that comparing with a non-NodeDescriptor throws ClassCastException, and a
    // null key throws NullPointerException.
    return key.compareTo(((NodeDescriptor)o).key);
  }

  /** The key the descriptor was made with; it stands for the group of its nodes. */
  public Object getGroup() {
    return key;
  }

  /** The room before the nodes. */
  public double getOffsetA() {
    return offsetA;
  }

  public void setOffsetA(double offsetA) {
    this.offsetA = offsetA;
  }

  /** The room after the nodes. */
  public double getOffsetB() {
    return offsetB;
  }

  public void setOffsetB(double offsetB) {
    this.offsetB = offsetB;
  }

  /** The smallest width of the band between its offsets. */
  public double getWidthHint() {
    return widthHint;
  }

  public void setWidthHint(double widthHint) {
    this.widthHint = widthHint;
  }

  /** Sets whether the stage that made the descriptor places its band reversed. */
  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  /** Where the band starts. */
  public double getBase() {
    return base;
  }

  public void setBase(double base) {
    this.base = base;
  }

  /** The width of the band, offsets included. */
  public double getExtent() {
    return extent;
  }

  public void setExtent(double extent) {
    this.extent = extent;
  }

  /** The band's place among the bands, from 0 on the left; -1 while no node of it was laid out. */
  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }
}
