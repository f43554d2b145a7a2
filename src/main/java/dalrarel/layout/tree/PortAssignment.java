/*
 * Declares port placement for one node through two defaults that forward to each other, so an
 * implementation overrides one of them; assignPorts is a third name that goes through assign.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places the ports of a node's edges: the target port of its in-edge and the source ports of its
 * out-edges. Implementations write it as {@link #assign} or as {@link #applyPortPolicy}; each of
 * the two leads to the other, so one of them must be written.
 */
public interface PortAssignment {
    default void assign(LayoutGraph graph, Node node) {
        applyPortPolicy(graph, node);
    }

    default void applyPortPolicy(LayoutGraph graph, Node node) {
        assign(graph, node);
    }

    default void assignPorts(LayoutGraph graph, Node node) {
        assign(graph, node);
    }
}
