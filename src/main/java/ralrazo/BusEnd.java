/*
 * Holds a track's node, segment and bend flag, and derives the track's direction, length and line
 * from the segment.
 */
package ralrazo;

import dalrarel.graph.base.Node;

/**
 * A track of a bus: a thin temporary node in the graph along a straight segment. The bus edges
 * meet a horizontal track vertically, which {@link #vertical()} tells, and a vertical one
 * horizontally.
 */
class BusEnd implements BackboneEntry {
  private final Node node;
  private final Segment segment;
  private final boolean forcesBend;

  BusEnd(final Node node, final Segment segment, final boolean forcesBend) {
    this.node = node;
    this.segment = segment;
    this.forcesBend = forcesBend;
  }

  public Node getNode() {
    return node;
  }

  Node node() {
    return getNode();
  }

  public Segment getSegment() {
    return segment;
  }

  Segment segment() {
    return getSegment();
  }

  /** Whether the edges meet the track vertically, that is whether the track runs horizontally. */
  boolean vertical() {
    // A segment with equal y at both ends counts as horizontal, a zero-length one included.
    return segment.getY1() == segment.getY2();
  }

  /** The length of the track. */
  double width() {
    // Example: a horizontal track from x 10 to x 4 has width 6; a vertical one uses its y span.
    return vertical() ? Math.abs(segment.getX2() - segment.getX1()) : Math.abs(segment.getY2() - segment.getY1());
  }

  /** The line of the track: its y when it runs horizontally, else its x. */
  double threshold() {
    // Taken from the first end of the segment.
    return vertical() ? segment.getY1() : segment.getX1();
  }

  /** Whether an edge reaching this track has to bend. */
  boolean forcesBend() {
    return forcesBend;
  }
}
