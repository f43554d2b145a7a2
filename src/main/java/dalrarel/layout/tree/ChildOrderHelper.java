/*
 * A static-only helper whose one method returns the node's location from the layout graph; the
 * private constructor keeps it from being instantiated. Callers get the same point for a node
 * whatever parent or shape they pass.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Offsets for the reverse-edge path.
 */
final class ChildOrderHelper {
    private ChildOrderHelper() {
    }

    /**
     * What a node's relative coordinates are taken from: its own location. The parent, shape,
     * constraints and layouter of the call are not read.
     */
    static PointD offsetOf(Node node, Node parent, LayoutGraph graph, GenericTreeLayouter.SubtreeShape shape,
            DataProvider targetPortConstraints, SubtreeLayouter layouter) {
        return graph.getLocation(node);
    }
}
