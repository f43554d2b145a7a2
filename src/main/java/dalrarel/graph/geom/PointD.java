/*
 * Holds an immutable pair of double coordinates, with distance, vector-sum and midpoint helpers
 * that always return new points. Equality, hashing and ordering all compare coordinates by
 * Double.compare rules, so points behave consistently as keys in hash and sorted collections.
 */
package dalrarel.graph.geom;

/**
 * An immutable point with double coordinates.
 */
public class PointD implements Comparable {
    public static final PointD ORIGIN = new PointD(0, 0);
    /**
     * The same instance as ORIGIN, under a second name.
     */
    public static final PointD ZERO = ORIGIN;

    public final double x;
    public final double y;

    public PointD() {
        this(0, 0);
    }

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public PointD(PointD p) {
        this(p.x, p.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double distanceTo(PointD p) {
        return distance(x, y, p.x, p.y);
    }

    public double distanceTo(double px, double py) {
        return distance(x, y, px, py);
    }

    public static double distance(PointD p, PointD q) {
        return distance(p.x, p.y, q.x, q.y);
    }

    /**
     * Math.hypot computes the root of the summed squares without overflow or underflow in the
     * intermediate squares.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /** The vector from q to p, as a point. */
    public static PointD difference(PointD p, PointD q) {
        return new PointD(p.x - q.x, p.y - q.y);
    }

    public static PointD add(PointD p, PointD q) {
        return new PointD(p.x + q.x, p.y + q.y);
    }

    public static PointD midpoint(PointD p, PointD q) {
        return new PointD((p.x + q.x) / 2, (p.y + q.y) / 2);
    }

    public static PointD center(PointD p, PointD q) {
        return midpoint(p, q);
    }

    public boolean equals(Object o) {
        if (!(o instanceof PointD)) {
            return false;
        }
        final PointD p = (PointD) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==; hashCode
        // follows the same rule through Double.hashCode.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    /** Orders points by x, then by y. */
    public int compareTo(PointD p) {
        final int c = Double.compare(x, p.x);
        return c != 0 ? c : Double.compare(y, p.y);
    }

    /**
     * Required by the raw Comparable; anything but a PointD makes the cast throw
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return compareTo((PointD) o);
    }
}
