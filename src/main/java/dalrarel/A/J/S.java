/*
 * The four final fields are set once from the constructor arguments, alongside the values given to
 * DoubleInsets.
 */
package dalrarel.A.J;

import dalrarel.graph.geom.DoubleInsets;

/** Insets under their short name, with top, left, bottom and right also in E, D, B and C. */
public class S extends DoubleInsets {
    public final double E;
    public final double D;
    public final double B;
    public final double C;

    public S(double top, double left, double bottom, double right) {
        super(top, left, bottom, right);
        E = top;
        D = left;
        B = bottom;
        C = right;
    }
}
