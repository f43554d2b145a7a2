/*
 * Mutable holder of an edge's three spacings; each is 0.0 until set, and B() duplicates all three.
 */
package dalrarel.A.G.C;

/**
 * The spacing an edge keeps: at its source end (A), along its middle (C(), set by B) and at its
 * target end (D(), set by C).
 */
public class D_2 {
    private double source;
    private double middle;
    private double target;

    /** A copy. */
    public D_2 B() {
        // The copy has its own fields, so setting one afterwards leaves the other alone.
        final D_2 copy = new D_2();
        copy.source = source;
        copy.middle = middle;
        copy.target = target;
        return copy;
    }

    public void A(double spacing) { source = spacing; }

    public void B(double spacing) { middle = spacing; }

    public void C(double spacing) { target = spacing; }

    public double A() { return source; }

    public double C() { return middle; }

    public double D() { return target; }
}
