/*
 * Holds a mutable two-dimensional direction, with length, scaling, a right-angle turn and point
 * translation.
 */
package dalrarel.graph.geom;

/**
 * A vector with double coordinates; scaling changes it in place.
 */
public class VectorD {
    private double x;
    private double y;

    public VectorD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The vector from the first point to the second. */
    public VectorD(PointD from, PointD to) {
        this(to.x - from.x, to.y - from.y);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double length() {
        return Math.hypot(x, y);
    }

    /** Multiplies this vector by the factor. */
    public void scale(double factor) {
        // Changes this vector itself, so every holder of the same instance, such as a PathPoint,
        // sees the new length.
        x *= factor;
        y *= factor;
    }

    /** The vector turned by a right angle, counterclockwise on the screen. */
    public static VectorD orthogonal(VectorD v) {
        // Maps (x, y) to (y, -x): (1, 0) becomes (0, -1), which points toward smaller y, and so
        // upward on a y-down screen.
        return new VectorD(v.y, -v.x);
    }

    /** The point moved by the vector. */
    public static PointD translate(PointD p, VectorD v) {
        return new PointD(p.x + v.x, p.y + v.y);
    }

    public String toString() {
        return "VectorD(" + x + ", " + y + ")";
    }
}
