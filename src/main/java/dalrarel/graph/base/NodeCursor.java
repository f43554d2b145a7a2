package dalrarel.graph.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends ObjectCursor {
    Node node();

    default Node current() {
        return node();
    }
}
