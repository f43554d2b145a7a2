/*
 * Adds one-letter accessors for the inherited x, y, width and height; the second constructor
 * starts from an existing RectD.
 */
package dalrarel.A.J;

import dalrarel.graph.geom.RectD;

/** A rectangle under its short name. */
public class K extends RectD {
    public K(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public K(RectD r) {
        super(r);
    }

    public double ä() { return x; }

    public double å() { return y; }

    public double á() { return width; }

    public double â() { return height; }
}
