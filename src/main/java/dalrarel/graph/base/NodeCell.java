/*
 * Holds one node of a NodeChain together with its previous and next links, which NodeChain sets
 * directly; the public accessors only read them.
 */
package dalrarel.graph.base;

/**
 * A cell of a {@link NodeChain}: one node and the links to its neighbours.
 */
public class NodeCell {
    final Node node;
    NodeCell previous;
    NodeCell next;

    NodeCell(Node node) {
        this.node = node;
    }

    public Node node() {
        return node;
    }

    /** The next cell, or null at the end. */
    public NodeCell next() {
        return next;
    }

    /** The previous cell, or null at the start. */
    public NodeCell previous() {
        return previous;
    }
}
