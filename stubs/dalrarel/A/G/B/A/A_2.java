package dalrarel.A.G.B.A;

import java.util.HashMap;

import dalrarel.A.A.I;
import dalrarel.A.G.PA;
import dalrarel.A.G.RA;
import dalrarel.A.G.D.D;

/**
 * Stand-in for the organic layouter's first placement of the components: it spreads the nodes by
 * the spring embedder's force model (see {@link NA}) with its node spacing. Its other settings are
 * taken and not used.
 */
public class A_2 extends PA {
    private double spacing = 40;
    private boolean randomized;

    /** Stand-in for the final fitting of the groups: fits them by the bounds, if given. */
    public static void A(RA graph, boolean filter, D bounds, I originalSizes) {
        if (bounds != null) {
            new dalrarel.A.G.D.B(null, bounds).doLayout(graph);
        }
    }

    public void j(boolean randomized) {
        this.randomized = randomized;
    }

    public void L(int spacing) {
        this.spacing = spacing;
    }

    public void i(boolean flag) {
    }

    public void g(boolean hierarchical) {
    }

    public void h(boolean alpha) {
    }

    public void O(int rounds) {
    }

    public void K(int rounds) {
    }

    public void M(int rounds) {
    }

    protected boolean canLayoutCore(RA graph) {
        return true;
    }

    protected void doLayoutCore(RA graph) {
        NA.spread(graph, new HashMap(), spacing, null, new dalrarel.A.G.D.I(), randomized);
    }
}
