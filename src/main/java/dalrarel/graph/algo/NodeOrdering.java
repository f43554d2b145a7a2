/*
 * Gives a node order for a graph by handing the call to TopologicalOrder.compute.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeList;

/**
 * Orders the nodes of a graph.
 */
public final class NodeOrdering {
    private NodeOrdering() {
    }

    /** The nodes in topological order: see {@link TopologicalOrder#compute(Graph)}. */
    public static NodeList order(Graph graph) {
        return TopologicalOrder.compute(graph);
    }
}
