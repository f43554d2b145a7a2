/*
 * Steps through the segments between consecutive points of a list it shares with its creator, one
 * index at a time.
 */
package dalrarel.graph.geom;

import java.util.List;

/**
 * A cursor over the segments of a path.
 */
public class LineSegmentCursor {
    private final List points;
    private int index;

    LineSegmentCursor(List points) {
        this.points = points;
    }

    /**
     * The index names a segment's first point, so a segment exists while a next point does;
     * calling segment() past that fails in List.get.
     */
    public boolean ok() {
        return index + 1 < points.size();
    }

    public void next() {
        index++;
    }

    /**
     * Builds a new LineSegment on every call, from the current point and the one after it.
     */
    public LineSegment segment() {
        return new LineSegment((PointD) points.get(index), (PointD) points.get(index + 1));
    }

    /**
     * The segment count is one less than the point count, and 0 for an empty list.
     */
    public int size() {
        return Math.max(0, points.size() - 1);
    }
}
