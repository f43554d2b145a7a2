package dalrarel.A.G.B.A;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/**
 * Stand-in for the organic engine's edge router, which is also the compactor that b and G extend.
 * As a layouter it lets every edge but the self-loops run straight from center to center, except
 * the edges whose ends the provider under {@link #Ǜ} both marks. Its other settings are taken
 * and not used.
 */
public class O extends R implements Layouter {
    /** Marks the nodes whose edges stay as they are. */
    public static final Object Ǜ = "dalrarel.A.G.B.A.O.FIXED_NODES_KEY";

    public void a(boolean flag) {
    }

    public void D(byte mode) {
    }

    public void R(double spacing) {
    }

    public void ___2(boolean flag) {
    }

    public void G(double edgeSpacing) {
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        straighten(graph, graph.getDataProvider(Ǜ));
    }

    static void straighten(LayoutGraph graph, DataProvider fixed) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (!e.isSelfLoop() && (fixed == null || !fixed.getBool(e.source()) || !fixed.getBool(e.target()))) {
                EdgeShifter.resetPath(graph, e);
            }
        }
    }
}
