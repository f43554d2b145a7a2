/*
 * Tests a graph for a directed cycle by counting the edges that markBackEdges marks.
 */
package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class GraphChecks {
    private GraphChecks() {
    }

    /** Whether the graph has a directed cycle (a self-loop is one). */
    public static boolean isCyclic(dalrarel.graph.base.Graph graph) {
        // The map only collects the marks; the answer is the count.
        final dalrarel.graph.base.EdgeMap back = dalrarel.graph.util.DataProviderFactory.createEdgeMap();
        return EdgeDirections.markBackEdges(graph, back) > 0;
    }
}
