// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** Penalty settings of an edge. */
public class F {
    private final double groupPenalty;

    public F(double groupPenalty) {
        this.groupPenalty = groupPenalty;
    }

    /** The cost of a segment that leaves the segments of the edge's group. */
    public double M() {
        return groupPenalty;
    }
}
