/*
 * Pairs a polyline point with the vector to the next point, so callers get the outgoing segment's
 * direction and length together.
 */
package dalrarel.graph.geom;

/**
 * A point of a polyline with the segment that starts there.
 */
public class PathPoint {
    private final PointD position;
    /**
     * The constructor keeps the given vector itself, and VectorD can be scaled in place, so
     * scaling that vector also changes this point's direction and length.
     */
    private final VectorD direction;

    public PathPoint(PointD position, VectorD direction) {
        this.position = position;
        this.direction = direction;
    }

    public PointD position() {
        return position;
    }

    /** The segment from this point to the next one, as a vector. */
    public VectorD direction() {
        return direction;
    }

    /** The length of the segment that starts here. */
    public double length() {
        return direction.length();
    }
}
