package dalrarel.A.G.B.A;

import java.util.HashMap;
import java.util.Map;

import dalrarel.A.G.PA;
import dalrarel.A.G.RA;
import dalrarel.A.G.D.D;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.NodeCursor;

/**
 * Stand-in for the organic layouter that runs where the main placement is skipped: it spreads the
 * nodes by the spring embedder's force model (see {@link NA}) with its node spacing, fitting the
 * groups by the bounds it is given. With a group mode other than 0 and a provider under
 * {@link #ˤ}, only the nodes that provider marks move. Its other settings are taken and not used.
 */
public class B extends PA {
    /** Marks the nodes of the subset. */
    public static final Object ˤ = "dalrarel.A.G.B.A.B.SUBSET_KEY";
    public static final Object ʽ = "dalrarel.A.G.B.A.B.DEFAULT_KEY";
    /** Marks the groups whose contents stay as they are. */
    public static final Object ʥ = "dalrarel.A.G.B.A.B.FIXED_CONTENTS_KEY";

    private double spacing = 40;
    private byte groupMode;
    private boolean randomized;
    private D bounds = new dalrarel.A.G.D.I();

    public void P(int spacing) {
        this.spacing = spacing;
    }

    public void E(byte groupMode) {
        this.groupMode = groupMode;
    }

    public void m(boolean randomized) {
        this.randomized = randomized;
    }

    public void A(D bounds) {
        this.bounds = bounds;
    }

    public void n(boolean alpha) {
    }

    public void G(byte mode) {
    }

    public void k(boolean flag) {
    }

    public void a(double value) {
    }

    public void S(int value) {
    }

    public void R(int value) {
    }

    public void ___2(double value) {
    }

    public void l(boolean flag) {
    }

    public void E(long maxTime) {
    }

    public void Z(double value) {
    }

    public void X(double value) {
    }

    protected boolean canLayoutCore(RA graph) {
        return true;
    }

    protected void doLayoutCore(RA graph) {
        final Map inertia = new HashMap();
        final DataProvider subset = graph.getDataProvider(ˤ);
        if (groupMode != 0 && subset != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (!subset.getBool(nc.node())) {
                    inertia.put(nc.node(), 1.0);
                }
            }
        }
        NA.spread(graph, inertia, spacing, null, bounds, randomized);
    }
}
