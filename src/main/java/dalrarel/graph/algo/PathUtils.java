/*
 * Finds a longest directed path by peeling off nodes whose in-degree has dropped to zero (Kahn's
 * order). Along the way each node keeps its longest incoming length and the edge that gave it, and
 * the path is rebuilt by walking those edges back. It also turns an edge path into its sequence of
 * nodes.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * Graph algorithms on directed paths.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * A longest directed path, as its edges, found in topological order; nodes on a directed
     * cycle are never left and so end a path at the most. Empty for a graph without edges.
     */
    public static EdgeList longestPath(Graph graph) {
        // A copy of each node's in-degree, counted down as predecessors are handled; a node joins
        // the list when it reaches 0.
        final int[] inDegree = new int[graph.N()];
        final int[] length = new int[graph.N()];
        final Edge[] last = new Edge[graph.N()];
        final NodeList queue = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            inDegree[nc.node().index()] = nc.node().inDegree();
            if (nc.node().inDegree() == 0) {
                queue.add(nc.node());
            }
        }
        Node end = null;
        while (!queue.isEmpty()) {
            final Node v = queue.popNode();
            for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
                final Node w = ec.edge().target();
                // Relax: w is one edge beyond v; the edge that gives the longer length is kept as
                // w's last edge.
                if (length[v.index()] + 1 > length[w.index()]) {
                    length[w.index()] = length[v.index()] + 1;
                    last[w.index()] = ec.edge();
                }
                // Only edge targets are candidates, so end stays null when there are no edges;
                // ties keep the node found first.
                if (end == null || length[w.index()] > length[end.index()]) {
                    end = w;
                }
                // A node on a directed cycle never reaches 0 and so is never handled, so no path
                // continues out of it.
                if (--inDegree[w.index()] == 0) {
                    queue.add(w);
                }
            }
        }
        final EdgeList path = new EdgeList();
        // Walks last edges back until it reaches a node with none, a start of in-degree 0; for
        // a->b->c, end is c (length 2) and the path is a->b, b->c.
        for (Edge e = end == null ? null : last[end.index()]; e != null; e = last[e.source().index()]) {
            path.addFirst(e);
        }
        return path;
    }

    /** The nodes along a path of edges: the first source, then each target. */
    public static NodeList toNodePath(EdgeList path) {
        final NodeList nodes = new NodeList();
        // An empty path gives an empty node list.
        if (!path.isEmpty()) {
            nodes.add(path.firstEdge().source());
        }
        for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
            nodes.add(ec.edge().target());
        }
        return nodes;
    }
}
