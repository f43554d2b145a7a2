// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/**
 * How the router lays out one edge: the least lengths of its first (E) and last (G) segments,
 * the distance between parallel segments (D), the distance of the grid lines from the nodes (C),
 * a monotony setting (B, kept for callers) and its penalties (F).
 */
public class v {
    private double edgeDistance = 5;
    private double nodeDistance = 15;
    private byte monotony;
    private F penalties = new F(60);

    public double E() {
        return 10;
    }

    public double G() {
        return 10;
    }

    public double D() {
        return edgeDistance;
    }

    public double C() {
        return nodeDistance;
    }

    public byte B() {
        return monotony;
    }

    public F F() {
        return penalties;
    }

    public void B(double edgeDistance) {
        this.edgeDistance = edgeDistance;
    }

    public void C(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public void A(byte monotony) {
        this.monotony = monotony;
    }

    public void A(F penalties) {
        this.penalties = penalties;
    }
}
