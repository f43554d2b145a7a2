/*
 * Narrows ObjectCursor to edges; current and node both return the edge that edge gives.
 */
package dalrarel.graph.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends ObjectCursor, dalrarel.A.A.Z {
    Edge edge();

    default Edge current() {
        return edge();
    }

    /** Same as {@link #edge()}: the edge the cursor stands on. */
    default Edge node() {
        return edge();
    }
}
