/*
 * Holds four fixed insets, given in the order top, left, bottom, right, which the constructor and
 * toString both use. from and of take an object of any kind and return it as insets when it is
 * one. For anything else, null included, they return null, since instanceof is false for null.
 */
package dalrarel.graph.geom;

/**
 * Insets on the four sides of a box.
 */
public class DoubleInsets {
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    public DoubleInsets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public String toString() {
        return "DoubleInsets[" + top + ", " + left + ", " + bottom + ", " + right + "]";
    }

    /** The insets the object is, or null when it is none. */
    public static DoubleInsets from(Object o) {
        return o instanceof DoubleInsets ? (DoubleInsets) o : null;
    }

    public static DoubleInsets of(Object o) {
        return from(o);
    }
}
