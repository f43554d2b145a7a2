/*
 * A ShapeHelper that exposes only the edge-label widening, under the name adjust, passing every
 * argument through unchanged.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutContext;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Widens a subtree's outline by the labels of the edges to the node's children: see
 * {@link ShapeHelper#addEdgeLabels}.
 */
class NodeLabelAdjuster extends ShapeHelper {
    NodeLabelAdjuster(Node node, LayoutGraph graph) {
        super(node, graph);
    }

    void adjust(GenericTreeLayouter.SubtreeShape shape, byte orientation, double gap, LayoutContext context) {
        addEdgeLabels(shape, orientation, gap, context);
    }
}
