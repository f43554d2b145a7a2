/*
 * Adds a point count and per-point access, with each point's outgoing segment, to a PointPath
 * built from an array.
 */
package dalrarel.graph.geom;

/**
 * A path of points read as segments: the point at an index starts the segment to the next one.
 */
public class Polyline extends PointPath {
    public Polyline(PointD[] points) {
        super(points);
    }

    public int pointCount() {
        return size();
    }

    /** The point at the index with the segment it starts; the last point has none. */
    public PathPoint pointAt(int index) {
        final PointD p = getPoint(index);
        // The last index has no next point, so it gets the zero vector, whose length is 0.
        return new PathPoint(p, index + 1 < size() ? new VectorD(p, getPoint(index + 1)) : new VectorD(0, 0));
    }
}
