/*
 * Holds one edge's ends, its position and the links that thread it through three doubly linked
 * lists: the graph's edge sequence, its source's out-edges and its target's in-edges. Graph sets
 * and relinks all of these fields; the edge only reads them. Many of its methods are aliases of
 * source, target, opposite and the link getters.
 */
package dalrarel.graph.base;

/**
 * A directed edge of a {@link Graph}.
 */
public class Edge implements dalrarel.A.A.H {
    Graph graph;
    int index;
    Node source;
    Node target;
    /** Neighbours in the graph's edge sequence. */
    Edge prev;
    Edge next;
    /** Neighbours among the out-edges of the source and the in-edges of the target. */
    Edge prevOut;
    Edge nextOut;
    Edge prevIn;
    Edge nextIn;

    protected Edge(Graph graph, Node source, Node target) {
        this.graph = graph;
        this.source = source;
        this.target = target;
    }

    public Node source() {
        return source;
    }

    public Node target() {
        return target;
    }

    public Node getSource() {
        return source();
    }

    public Node getTarget() {
        return target();
    }

    public Node getSourceNode() {
        return source();
    }

    public Node getTargetNode() {
        return target();
    }

    /** The end of this edge that is not the given node. */
    public Node opposite(Node v) {
        // Any node other than the source gets the source back: for an edge #1 -> #4, opposite(#1)
        // is #4, and opposite of #4 or of any other node is #1.
        return v == source ? target : source;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    public boolean isLoop() {
        return isSelfLoop();
    }

    /** The position of this edge in its graph's edge sequence. */
    public int index() {
        // Graph keeps this equal to the position while the edge is held; after removal the edge
        // keeps its last value until it is reinserted.
        return index;
    }

    /** The graph holding this edge, or null while it is removed. */
    public Graph getGraph() {
        return graph;
    }

    public Graph getOwner() {
        return getGraph();
    }

    public Edge nextOutEdge() {
        return nextOut;
    }

    public Edge prevOutEdge() {
        return prevOut;
    }

    public Edge nextInEdge() {
        return nextIn;
    }

    public Edge prevInEdge() {
        return prevIn;
    }

    public String toString() {
        // Uses Node.toString, so an edge from the first node to the third prints as [#0 -> #2].
        return "[" + source + " -> " + target + "]";
    }

    public Node getOpposite(Node v) {
        return opposite(v);
    }

    /** The graph holding this edge, or null while it is hidden: see {@link #getGraph()}. */
    public Graph getHideState() {
        return getGraph();
    }

    /** Whether the ends of this edge are held by different graphs, as when one of them is hidden. */
    public boolean isInterGroup() {
        // Two ends that are both removed share a null group and so count as the same group.
        return source.getGroup() != target.getGroup();
    }

    public Edge getNextEdge() {
        return nextOutEdge();
    }

    public Edge getPrevEdge() {
        return prevInEdge();
    }

    public Graph graph() {
        return getGraph();
    }

    /** The next out-edge of the source; see {@link Node#firstEdge()}. */
    public Edge nextEdge() {
        return nextOutEdge();
    }

    /** Whether the edge has bends: its graph is a layout graph that gives it points. */
    public boolean hasBends() {
        // The && short-circuit keeps the cast from running on a plain Graph, for which the answer
        // is always false.
        return graph instanceof dalrarel.layout.mapping.LayoutGraph
                && ((dalrarel.layout.mapping.LayoutGraph) graph).getLayout(this).pointCount() > 0;
    }

    public Node sourceNode() {
        return source();
    }
}
