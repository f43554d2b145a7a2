/*
 * Tests and reshapes trees, mostly with edge directions aside. The tree test counts edges and runs
 * a search from the first node. To direct a tree, a search from the root collects the edges that
 * point back toward it and reverses them afterwards. Centers come from stripping leaves round by
 * round, and centroids from subtree sizes summed layer by layer from the deepest search layer up.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;

/**
 * Tests and tools for trees. A graph is a tree when it is connected and has one edge fewer than
 * nodes, whatever the directions of its edges.
 */
public final class TreeHelper {
    private TreeHelper() {
    }

    /** Whether the graph is a tree, the directions of its edges aside; an empty graph is one. */
    public static boolean isTree(Graph graph) {
        if (graph.nodeCount() == 0) {
            return true;
        }
        // N - 1 edges plus every node reachable from the first is enough for a tree.
        return graph.edgeCount() == graph.nodeCount() - 1 && reachable(graph, graph.firstNode()) == graph.nodeCount();
    }

    /** Whether the graph is a tree whose edges all point away from one root. */
    public static boolean isRootedTree(Graph graph) {
        if (!isTree(graph)) {
            return false;
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // With N - 1 edges and in-degree at most 1 everywhere, the in-degrees sum to N - 1, so
            // exactly one node, the root, has none.
            if (nc.node().inDegree() > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The root of the tree: the node without in-edges, or for a tree whose edges point in mixed
     * directions the first node with the fewest in-edges. Null for an empty graph.
     */
    public static Node findRoot(Graph graph) {
        Node root = null;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Strict less-than keeps the first node among equal in-degrees.
            if (root == null || nc.node().inDegree() < root.inDegree()) {
                root = nc.node();
            }
        }
        return root;
    }

    /** Reverses the edges that point towards the root, so that all point away from it. */
    public static EdgeList directTree(Graph graph) {
        return directTree(graph, findRoot(graph));
    }

    /** Reverses the edges that point towards the given root; returns the reversed edges. */
    public static EdgeList directTree(Graph graph, Node root) {
        final EdgeList reversed = new EdgeList();
        if (root == null) {
            return reversed;
        }
        final java.util.Set seen = new java.util.HashSet();
        final NodeList queue = new NodeList(root);
        seen.add(root);
        while (!queue.isEmpty()) {
            final Node v = queue.popNode();
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final Node w = e.opposite(v);
                // Only the edge that first reaches w is looked at, so the edges that point against
                // the search form exactly the wrong-way tree edges; self-loops and non-tree edges
                // are never reversed.
                if (seen.add(w)) {
                    if (e.target() != w) {
                        reversed.add(e);
                    }
                    queue.add(w);
                }
            }
        }
        // The edges are reversed only after the search, so the search sees the graph unchanged.
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
        }
        return reversed;
    }

    /**
     * Directs the tree away from its root like {@link #directTree(Graph)}: the returned edges
     * were reversed and must be reversed back when the layout is done.
     */
    public static EdgeList findBackEdges(Graph graph) {
        return directTree(graph);
    }

    private static int reachable(Graph graph, Node start) {
        final java.util.Set seen = new java.util.HashSet();
        final NodeList queue = new NodeList(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            final Node v = queue.popNode();
            for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                if (seen.add(nc.node())) {
                    queue.add(nc.node());
                }
            }
        }
        // The count includes start itself.
        return seen.size();
    }

    /**
     * The center of the tree, edge directions aside: the node in the middle of a longest path,
     * found by taking off the leaves round by round. Of two centers the first left is returned.
     */
    public static Node findCenterAuto(Graph graph) {
        final NodeMap degree = graph.createNodeMap();
        NodeList leaves = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            degree.setInt(nc.node(), nc.node().degree());
            // Isolated nodes, with degree 0, count as leaves too.
            if (nc.node().degree() <= 1) {
                leaves.add(nc.node());
            }
        }
        // Stripping goes on while more nodes are left than the current leaves. On the path
        // a-b-c-d-e, the leaves a and e go first, then b and d; c is left, and its degree reaches
        // 1 when b is removed, so it is added once.
        for (int left = graph.nodeCount(); left > leaves.size(); ) {
            left -= leaves.size();
            final NodeList next = new NodeList();
            for (NodeCursor nc = leaves.nodes(); nc.ok(); nc.next()) {
                for (NodeCursor w = nc.node().neighbors(); w.ok(); w.next()) {
                    // Neighbors already removed are decremented too, but only a degree landing
                    // exactly on 1 queues a node, so none is queued twice.
                    final int d = degree.getInt(w.node()) - 1;
                    degree.setInt(w.node(), d);
                    if (d == 1) {
                        next.add(w.node());
                    }
                }
            }
            leaves = next;
        }
        graph.disposeNodeMap(degree);
        return leaves.isEmpty() ? null : leaves.firstNode();
    }

    /** The graph's first node. */
    public static Node findCenterFirstNode(Graph graph) {
        return graph.firstNode();
    }

    /**
     * The centroid of the tree, edge directions aside: the node whose removal leaves the smallest
     * largest part. Of two centroids the one nearer the first node is returned; null for an empty
     * graph.
     */
    public static Node findCentroid(Graph graph) {
        if (graph.isEmpty()) {
            return null;
        }
        final NodeMap layer = graph.createNodeMap();
        final NodeMap size = graph.createNodeMap();
        // Layer i holds nodes at distance i from the first node; a neighbor one layer further out
        // counts as a child below.
        final NodeList[] layers = ComponentFinder.bfsLayers(graph, new NodeList(graph.firstNode()), layer);
        Node best = null;
        int bestPart = Integer.MAX_VALUE;
        // Deepest layer first, so every child's subtree size is known before its parent's.
        for (int i = layers.length - 1; i >= 0; i--) {
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                int s = 1;
                int part = 0;
                for (NodeCursor w = nc.node().neighbors(); w.ok(); w.next()) {
                    if (layer.getInt(w.node()) == i + 1) {
                        s += size.getInt(w.node());
                        part = Math.max(part, size.getInt(w.node()));
                    }
                }
                size.setInt(nc.node(), s);
                // The part above the node holds all nodes outside its subtree.
                part = Math.max(part, graph.nodeCount() - s);
                // With <= a later node, one nearer the first node, wins a tie. On the path a-b-c-d
                // from a, c and b both leave a largest part of 2, and b is returned.
                if (part <= bestPart) {
                    best = nc.node();
                    bestPart = part;
                }
            }
        }
        graph.disposeNodeMap(layer);
        graph.disposeNodeMap(size);
        return best;
    }

    /** The nodes without out-edges, or when not directed those with at most one edge. */
    public static NodeList getLeafNodes(Graph graph, boolean directed) {
        final NodeList leaves = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (directed ? nc.node().outDegree() == 0 : nc.node().degree() <= 1) {
                leaves.add(nc.node());
            }
        }
        return leaves;
    }

    /** The nodes of a rooted tree below its root, or only the leaves among them. */
    public static NodeList listNodes(Graph tree, boolean leaves) {
        final NodeList result = new NodeList();
        for (NodeCursor nc = tree.nodes(); nc.ok(); nc.next()) {
            // In-degree above 0 leaves out the root, and any node with no in-edges.
            if (nc.node().inDegree() > 0 && (!leaves || nc.node().outDegree() == 0)) {
                result.add(nc.node());
            }
        }
        return result;
    }
}
