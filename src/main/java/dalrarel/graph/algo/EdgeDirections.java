/*
 * Marks which edges run against a node order taken from TopologicalOrder.compute. Each node's
 * position in that order is written into a map, and an edge is backward when its source sits no
 * earlier than its target.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;

/**
 * The directions of edges against an order of the nodes.
 */
public final class EdgeDirections {
    private EdgeDirections() {
    }

    /**
     * Marks the edges that point backward in {@link TopologicalOrder#compute}: reversing them
     * leaves the graph without cycles. Self-loops are marked too. Returns how many are marked.
     */
    public static int markBackEdges(Graph graph, EdgeMap back) {
        final NodeMap rank = DataProviderFactory.createNodeMap();
        int i = 0;
        // Rank is the node's position in the order, from 0.
        for (NodeCursor nc = TopologicalOrder.compute(graph).nodes(); nc.ok(); nc.next()) {
            rank.setInt(nc.node(), i++);
        }
        int count = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // The >= also catches self-loops, whose two ends have equal rank; on a graph with no
            // cycles no edge is marked.
            final boolean backward = rank.getInt(e.source()) >= rank.getInt(e.target());
            back.setBool(e, backward);
            count += backward ? 1 : 0;
        }
        return count;
    }
}
