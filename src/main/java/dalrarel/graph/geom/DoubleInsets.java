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
}
