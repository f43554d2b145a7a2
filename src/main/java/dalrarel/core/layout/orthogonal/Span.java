/*
 * A plain holder of three doubles, each 0 until set, with no rule tying them together, so an
 * extent below the minimum is kept as given.
 */
package dalrarel.core.layout.orthogonal;

/**
 * The room along an edge: an offset, an extent and the least room it gets.
 */
public class Span {
    private double offset;
    private double extent;
    private double minimum;

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getExtent() {
        return extent;
    }

    public void setExtent(double extent) {
        this.extent = extent;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }
}
