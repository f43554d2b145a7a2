/*
 * A node cursor whose current element is its node, typed as Node.
 */
package dalrarel.graph.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends ObjectCursor, dalrarel.A.A.E {
    Node node();

    default Node current() {
        return node();
    }
}
