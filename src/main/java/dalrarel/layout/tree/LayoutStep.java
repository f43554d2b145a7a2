/*
 * A two-phase hook around a tree layout: layout runs first with the three node-keyed maps, and
 * applyLayout runs later. The defaults let callers use the other names for the same two phases.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.NodeIdIndex;

/**
 * A step a placer runs around a tree layout: once before the subtrees are placed, with the maps of
 * the placers, port assignments and child comparators, and once after.
 */
public interface LayoutStep {
    void layout(NodeIdIndex placers, NodeIdIndex portAssignments, NodeIdIndex comparators);

    void applyLayout();

    default void initialize(NodeIdIndex placers, NodeIdIndex portAssignments, NodeIdIndex comparators) {
        layout(placers, portAssignments, comparators);
    }

    default void postProcess() {
        applyLayout();
    }
}
