/*
 * Keeps an ordered, unmodifiable list of points and derives lengths, end points, segments, a
 * reversed copy and cursors from it. The list is fixed at construction, so every cursor and
 * segment view reads the same points for the path's life.
 */
package dalrarel.graph.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An immutable path of points.
 */
public class PointPath {
    private final List points;

    public PointPath(Collection points) {
        // Copies into a new list before wrapping it, so later changes to the given collection
        // never reach the path.
        this.points = Collections.unmodifiableList(new ArrayList(points));
    }

    public PointPath(PointD[] points) {
        this(java.util.Arrays.asList(points));
    }

    public int size() {
        return points.size();
    }

    /** The length of the path: the sum of the lengths of its segments. */
    public double length() {
        double length = 0;
        // Sums each point's distance to the one before it: fewer than two points give 0, and (0,
        // 0), (3, 4), (3, 10) give 5 + 6 = 11.
        for (int i = 1; i < points.size(); i++) {
            length += getPoint(i - 1).distanceTo(getPoint(i));
        }
        return length;
    }

    public PointD getPoint(int index) {
        return (PointD) points.get(index);
    }

    public PointD first() {
        return getPoint(0);
    }

    /**
     * Like first, this fails with IndexOutOfBoundsException on an empty path.
     */
    public PointD last() {
        return getPoint(points.size() - 1);
    }

    /** The points, in order. */
    public List getPointList() {
        // Returns the unmodifiable list itself: callers can read it, but add or set throws
        // UnsupportedOperationException.
        return points;
    }

    public PointD[] getPoints() {
        return (PointD[]) points.toArray(new PointD[points.size()]);
    }

    /** The segments between consecutive points. */
    public LineSegmentCursor lineSegments() {
        // The cursor reads the path's own list, which cannot change, so no copy is needed.
        return new LineSegmentCursor(points);
    }

    /** The same points in reverse order. */
    public PointPath reversed() {
        // Reverses a mutable copy, which the new path copies and wraps again; this path stays as
        // it was.
        final List copy = new ArrayList(points);
        Collections.reverse(copy);
        return new PointPath(copy);
    }

    public String toString() {
        return points.toString();
    }

    public PointD startPoint() {
        return first();
    }

    public PointD endPoint() {
        return last();
    }

    /** The segment from the point at the index to the next one, or null if there is none. */
    public LineSegment getSegment(int index) {
        // Valid indexes run from 0 to size() - 2; any other index, including the last point's,
        // gives null instead of throwing.
        return index >= 0 && index + 1 < points.size() ? new LineSegment(getPoint(index), getPoint(index + 1)) : null;
    }

    public PointPath reverse() {
        return reversed();
    }

    public PointPathCursor cursor() {
        return new PointPathCursor(points);
    }

    public PointD[] points() {
        return getPoints();
    }
}
