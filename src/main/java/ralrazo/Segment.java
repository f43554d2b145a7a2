/*
 * Adds coordinate getters and a box overlap test to the library line segment. Both constructors
 * end in the point constructor, so the superclass stores the start and the end.
 */
package ralrazo;

import dalrarel.graph.geom.LineSegment;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;

/**
 * A straight segment from (x1, y1) to (x2, y2).
 */
class Segment extends LineSegment {
  Segment(final double x1, final double y1, final double x2, final double y2) {
    this(new PointD(x1, y1), new PointD(x2, y2));
  }

  Segment(final PointD start, final PointD end) {
    super(start, end);
  }

  double getX1() {
    return getStart().x;
  }

  double getY1() {
    return getStart().y;
  }

  double getX2() {
    return getEnd().x;
  }

  double getY2() {
    return getEnd().y;
  }

  PointD getStartPoint() {
    return getStart();
  }

  PointD getEndPoint() {
    return getEnd();
  }

  /** The bounding box of the segment. */
  RectD getBox() {
    // Width and height are absolute differences, so the box does not depend on direction. A
    // horizontal segment gives a box of height 0.
    return new RectD(Math.min(getX1(), getX2()), Math.min(getY1(), getY2()),
        Math.abs(getX2() - getX1()), Math.abs(getY2() - getY1()));
  }

  /** Whether the bounding boxes of the two segments meet, borders included. */
  boolean overlaps(final Segment s) {
    final RectD a = getBox();
    final RectD b = s.getBox();
    // The comparisons are inclusive, so touching boxes count as overlapping. This includes the
    // zero-height boxes of two horizontal segments on one line.
    return a.x <= b.getMaxX() && b.x <= a.getMaxX() && a.y <= b.getMaxY() && b.y <= a.getMaxY();
  }
}
