/*
 * Finds the root once, at construction: it is the first node in the graph's node order with no
 * in-edge. A graph where every node has a parent leaves it null. Leaves are nodes without
 * out-edges.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;

/**
 * The root and the leaves of a tree whose edges point away from its root.
 */
class TreeIndex {
    private final Node root;

    TreeIndex(Graph graph) {
        Node first = null;
        for (NodeCursor nc = graph.nodes(); nc.ok() && first == null; nc.next()) {
            if (nc.node().inDegree() == 0) {
                first = nc.node();
            }
        }
        root = first;
    }

    /** The node without a parent. */
    Node root() {
        return root;
    }

    boolean isLeaf(Node v) {
        return v.outDegree() == 0;
    }
}
