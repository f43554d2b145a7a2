package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class GraphChecks {
    private GraphChecks() {
    }

    /** Whether the graph has a directed cycle, a self-loop included. */
    public static boolean isCyclic(dalrarel.graph.base.Graph graph) {
        final java.util.Map place = new java.util.HashMap();
        for (dalrarel.graph.base.NodeCursor nc = TopologicalOrder.compute(graph).nodes(); nc.ok(); nc.next()) {
            place.put(nc.node(), Integer.valueOf(place.size()));
        }
        for (dalrarel.graph.base.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (((Integer) place.get(ec.edge().source())).intValue() >= ((Integer) place.get(ec.edge().target())).intValue()) {
                return true;
            }
        }
        return false;
    }
}
