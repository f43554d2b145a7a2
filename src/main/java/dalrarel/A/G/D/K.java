/*
 * Extends the group hierarchy with short names and with queries built on getChildren. H collects
 * all descendants by recursion. D and F take that set, plus the group itself, to find the edges
 * crossing the group's border outward or inward.
 */
package dalrarel.A.G.D;

import dalrarel.A.A.A;
import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.grouping.GroupHierarchy;

/** The group hierarchy under its short name; see {@link GroupHierarchy}. */
public class K extends GroupHierarchy {
    public K(Graph graph) {
        super(graph);
    }

    /** Whether the graph has grouping information. */
    public static boolean C(Graph graph) { return hasGroups(graph); }

    /** Whether the graph is flat, without grouping information. */
    public static boolean A(Graph graph) { return !hasGroups(graph); }

    public Node A() { return getRoot(); }

    public void B() { dispose(); }

    public boolean B(Y v) { return isGroupNode((Node) v); }

    public Node C(Y v) { return getParent((Node) v); }

    public X E(Y group) { return new X(getChildren((Node) group)); }

    /** The nodes inside the group, at every depth. */
    public X H(Y group) {
        final X result = new X();
        for (NodeCursor nc = getChildren((Node) group).nodes(); nc.ok(); nc.next()) {
            result.add(nc.node());
            // Each child is added before its own descendants, so the list is in preorder.
            result.addAll(H(nc.node()));
        }
        return result;
    }

    /** The edges that leave the group or a node inside it for a node outside. */
    public A D(Y group) { return crossing(group, true); }

    /** The edges that reach the group or a node inside it from a node outside. */
    public A F(Y group) { return crossing(group, false); }

    private A crossing(Y group, boolean out) {
        final X inside = H(group);
        // The group itself joins the inside set, so its own edges count and its edges to its
        // members do not.
        inside.add(group);
        final A result = new A();
        for (NodeCursor nc = inside.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = out ? nc.node().outEdges() : nc.node().inEdges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                // Self-loops and edges between two inside nodes are dropped. Example: if g holds a
                // and the edge a→b has b outside, D(g) returns the edge and F(g) does not.
                if (!inside.contains(e.opposite(nc.node()))) {
                    result.add(e);
                }
            }
        }
        return result;
    }
}
