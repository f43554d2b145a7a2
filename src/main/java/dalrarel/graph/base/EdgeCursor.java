package dalrarel.graph.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends ObjectCursor {
    Edge edge();

    default Edge current() {
        return edge();
    }

    /** Same as {@link #edge()}: the edge the cursor stands on. */
    default Edge node() {
        return edge();
    }
}
