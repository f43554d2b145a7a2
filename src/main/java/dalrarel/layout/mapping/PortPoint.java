/*
 * Extends PointD with a side mask, a cost and a fixed flag, all set once in the private
 * constructor. The create factories make fixed points, with distance 0 unless one is given.
 * createFree makes a free point whose coordinates are 0 and whose side argument is a whole mask.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.PointD;

/**
 * A candidate for an edge end on the border of its node, relative to the node's center: fixed at
 * its point, or free anywhere on the sides of its side mask (1 top, 2 bottom, 4 right, 8 left).
 * The distance is the cost of taking it.
 */
public class PortPoint extends PointD {
    /** Key of the edge provider that gives the port points of each edge's source end. */
    public static final Object SOURCE_PORT_POINTS_KEY = "dalrarel.layout.mapping.PortPoint.SOURCE_PORT_POINTS_KEY";
    /** Key of the edge provider that gives the port points of each edge's target end. */
    public static final Object TARGET_PORT_POINTS_KEY = "dalrarel.layout.mapping.PortPoint.TARGET_PORT_POINTS_KEY";

    private final int side;
    private final double distance;
    private final boolean fixed;

    private PortPoint(double x, double y, int side, double distance, boolean fixed) {
        super(x, y);
        this.side = side;
        this.distance = distance;
        this.fixed = fixed;
    }

    /**
     * A fixed point with no cost.
     */
    public static PortPoint create(double x, double y, int side) {
        return create(x, y, side, 0);
    }

    public static PortPoint create(double x, double y, int side, double distance) {
        return new PortPoint(x, y, side, distance, true);
    }

    /** A free candidate anywhere on the sides of the mask. */
    public static PortPoint createFree(int sides, double distance) {
        return new PortPoint(0, 0, sides, distance, false);
    }

    public int getSide() {
        return side;
    }

    public boolean hasSide(int s) {
        // Example: a free point on mask 12 (right and left) answers true for 4 and for 8 | 1, and
        // false for 1 alone.
        return (side & s) != 0;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isFixed() {
        return fixed;
    }
}
