/*
 * ù and ø are final copies taken in the constructor, while á and â read the inherited fields on
 * each call.
 */
package dalrarel.A.J;

import dalrarel.graph.geom.Dimension2D;

/** A size under its short name, with its width and height also in the fields ù and ø. */
public class I extends Dimension2D {
    public final double ù;
    public final double ø;

    public I(double width, double height) {
        super(width, height);
        ù = width;
        ø = height;
    }

    public double á() { return width; }

    public double â() { return height; }
}
