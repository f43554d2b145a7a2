/*
 * Holds a segment between two end points that never change, and tests points, other segments and
 * rectangles against it. The rectangle test is built from the segment test, and the segment test
 * falls back to the point test when the segments are exactly parallel.
 */
package dalrarel.graph.geom;

/**
 * A straight segment between two points.
 */
public class LineSegment implements SegmentDef {
    private final PointD first;
    private final PointD second;

    public LineSegment(PointD first, PointD second) {
        this.first = first;
        this.second = second;
    }

    public PointD getFirstEndPoint() {
        return first;
    }

    public PointD getSecondEndPoint() {
        return second;
    }

    public PointD getStart() {
        return getFirstEndPoint();
    }

    public PointD getEnd() {
        return getSecondEndPoint();
    }

    public double length() {
        return first.distanceTo(second);
    }

    /** Whether the point lies on the segment, up to a small tolerance. */
    public boolean contains(PointD p) {
        final double eps = 1e-9 * Math.max(1, length());
        // cross is the segment's length times the point's distance from its line, so it is zero
        // for collinear points. The bounds check after it, widened by eps, keeps out collinear
        // points beyond the ends.
        final double cross = (second.x - first.x) * (p.y - first.y) - (second.y - first.y) * (p.x - first.x);
        if (Math.abs(cross) > eps * Math.max(1, length())) {
            return false;
        }
        return p.x >= Math.min(first.x, second.x) - eps && p.x <= Math.max(first.x, second.x) + eps
                && p.y >= Math.min(first.y, second.y) - eps && p.y <= Math.max(first.y, second.y) + eps;
    }

    /** The point where the two segments meet, or null when they do not. */
    public static PointD intersection(LineSegment s, LineSegment t) {
        final double dx1 = s.second.x - s.first.x;
        final double dy1 = s.second.y - s.first.y;
        final double dx2 = t.second.x - t.first.x;
        final double dy2 = t.second.y - t.first.y;
        final double det = dx1 * dy2 - dy1 * dx2;
        // Only an exact zero takes this branch; nearly parallel segments go through the general
        // formulas below. Parallel segments share a point only when they overlap on one line. Then
        // some end point of one lies on the other, and these three checks find it.
        if (det == 0) {
            if (s.contains(t.first)) {
                return t.first;
            }
            if (s.contains(t.second)) {
                return t.second;
            }
            return t.contains(s.first) ? s.first : null;
        }
        // a and b are the parameters of the meeting point along s and t: for s (0, 0)-(2, 2) and t
        // (0, 2)-(2, 0), det = -8 and a = b = 0.5, giving (1, 1).
        final double a = ((t.first.x - s.first.x) * dy2 - (t.first.y - s.first.y) * dx2) / det;
        final double b = ((t.first.x - s.first.x) * dy1 - (t.first.y - s.first.y) * dx1) / det;
        // Both parameters must lie in [0, 1] for the point to be on both segments; the small slack
        // keeps meetings exactly at an end point despite rounding.
        if (a < -1e-12 || a > 1 + 1e-12 || b < -1e-12 || b > 1 + 1e-12) {
            return null;
        }
        return new PointD(s.first.x + a * dx1, s.first.y + a * dy1);
    }

    /**
     * Another name for intersection, with the same null result when the segments do not meet.
     */
    public static PointD getIntersection(LineSegment s, LineSegment t) {
        return intersection(s, t);
    }

    public boolean intersects(LineSegment other) {
        return intersection(this, other) != null;
    }

    public String toString() {
        return "LineSegment[" + first + ", " + second + "]";
    }

    /** Whether the segment meets the rectangle, inside or on its border. */
    public boolean intersects(RectD r) {
        // An end point inside or on the rectangle settles it; otherwise the segment can only reach
        // the rectangle by crossing one of its four sides.
        if (r.contains(first) || r.contains(second)) {
            return true;
        }
        // a, b, c and d run around the rectangle in order, so the four segments below are its
        // sides.
        final PointD a = new PointD(r.x, r.y);
        final PointD b = new PointD(r.getMaxX(), r.y);
        final PointD c = new PointD(r.getMaxX(), r.getMaxY());
        final PointD d = new PointD(r.x, r.getMaxY());
        return intersects(new LineSegment(a, b)) || intersects(new LineSegment(b, c))
                || intersects(new LineSegment(c, d)) || intersects(new LineSegment(d, a));
    }
}
