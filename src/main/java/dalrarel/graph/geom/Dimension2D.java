/*
 * Holds a width and a height in final public fields, which can be read directly or through the
 * getters. Two instances are equal when both widths and both heights are equal as double values.
 */
package dalrarel.graph.geom;

/**
 * An immutable width and height.
 */
public class Dimension2D extends SizeD {
    public final double width;
    public final double height;

    public Dimension2D(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean equals(Object o) {
        return o instanceof Dimension2D && ((Dimension2D) o).width == width
                && ((Dimension2D) o).height == height;
    }

    public int hashCode() {
        // The width's hash times 31 plus the height's, so swapping width and height usually
        // changes the result.
        return Double.hashCode(width) * 31 + Double.hashCode(height);
    }

    public String toString() {
        return width + " x " + height;
    }
}
