/*
 * Hides nodes and edges of a graph while remembering them in two lists, and restores them with J.
 * Node hiding goes through B, which first hides each incident edge through C, so those edges are
 * recorded too. J empties both lists when it is done.
 */
package dalrarel.A.D;

import java.util.HashSet;
import java.util.Set;

import dalrarel.A.A.H;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * Hides nodes and edges of a graph and shows them all again. Hiding a node hides its edges with
 * it.
 */
public class Y {
    private final Graph graph;
    private final NodeList nodes = new NodeList();
    private final EdgeList edges = new EdgeList();

    public Y(Graph graph) {
        this.graph = graph;
    }

    /** Hides the node and its edges. */
    public void B(dalrarel.A.A.Y v) {
        final Node n = (Node) v;
        // A node the graph does not contain is ignored.
        if (graph.contains(n)) {
            // Edges go first, while the node is still present, so each one is recorded for J.
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                C(ec.edge());
            }
            nodes.add(n);
            graph.hide(n);
        }
    }

    /** Hides the nodes of the list. */
    public void A(NodeList list) {
        for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
            B(nc.node());
        }
    }

    public void C(H e) {
        if (graph.contains((Edge) e)) {
            edges.add(e);
            graph.hide((Edge) e);
        }
    }

    /** Hides every edge that joins the same two nodes as an earlier one, in either direction. */
    public void K() {
        final Set pairs = new HashSet();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // The key is an unordered set of the two ends, so a→b and b→a collide, and a
            // self-loop's key holds one node. Example: edges a→b, b→a and a→b again hide the
            // second and the third.
            if (!pairs.add(new HashSet(java.util.Arrays.asList(e.source(), e.target())))) {
                C(e);
            }
        }
    }

    /** The hidden nodes. */
    public NodeCursor C() {
        return new NodeList(nodes).nodes();
    }

    /** Shows all hidden nodes, then all hidden edges. */
    public void J() {
        // Nodes come back first, so edges are shown only after their ends are back.
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            graph.unhide(nc.node());
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            graph.unhide(ec.edge());
        }
        nodes.clear();
        edges.clear();
    }
}
