/*
 * The coordinates are held twice: in the inherited x and y, read by A() and B(), and in the final
 * fields A and D, set once.
 */
package dalrarel.A.J;

import dalrarel.graph.geom.PointD;

/** A point under its short name, with its coordinates also in the fields A and D. */
public class M extends PointD {
    public final double A;
    public final double D;

    public M(double x, double y) {
        super(x, y);
        A = x;
        D = y;
    }

    /** The point as an M. */
    public static M of(PointD p) {
        return p instanceof M ? (M) p : new M(p.x, p.y);
    }

    public double A() { return x; }

    public double B() { return y; }
}
