/*
 * Static forwarders to EdgeShifter that cast the short-name types to the library's graph, cursor
 * and edge types; an argument of the wrong run-time type makes the cast throw ClassCastException.
 */
package dalrarel.A.G;

import dalrarel.A.A.E;
import dalrarel.A.A.H;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;

/** Static layout tools under their short name; see {@link EdgeShifter}. */
public final class FA {
    private FA() {
    }

    public static void A(EdgeLayout l) { EdgeShifter.reverse(l); }

    public static void B(RA graph, E nodes, double dx, double dy) { EdgeShifter.moveNodes((LayoutGraph) graph, (NodeCursor) nodes, dx, dy); }

    public static void C(RA graph, H e) { EdgeShifter.resetPath((LayoutGraph) graph, (Edge) e); }
}
