/*
 * Holds the bus assignment that a caller attaches to one edge: a bus key, an optional id for each
 * end and a movable flag. All four are final and are read back unchanged through the getters.
 */
package ralrazo;

/**
 * The bus of an edge, the ids of its ends on the bus, and whether it is movable. A movable edge
 * brings its orthogonal path in: the tracks of the bus are planned along it and its end points
 * stay; the other edges of the bus are routed anew. Ends of one node with equal ids share a port.
 */
public class EdgeBusInfo {
  private final Object busKey;
  private final Object sourceId;
  private final Object targetId;
  private final boolean movable;

  /** A fixed edge of the bus, with no end ids. */
  public EdgeBusInfo(final Object busKey) {
    this(busKey, null, null, false);
  }

  /**
   * Stores the arguments as given without checks, so a null bus key or null end ids pass straight
   * through to the getters.
   */
  public EdgeBusInfo(final Object busKey, final Object sourceId, final Object targetId, final boolean movable) {
    this.busKey = busKey;
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.movable = movable;
  }

  public Object getBusKey() {
    return busKey;
  }

  public Object getSourceId() {
    return sourceId;
  }

  public Object getTargetId() {
    return targetId;
  }

  public boolean isMovable() {
    return movable;
  }
}
