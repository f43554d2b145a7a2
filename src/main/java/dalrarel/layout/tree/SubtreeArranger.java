/*
 * A ShapeHelper that exposes only the edge-label widening, under the name arrange, passing shape,
 * orientation, gap and context through unchanged.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutContext;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Widens a subtree's outline by the labels of the edges to the node's children: see
 * {@link ShapeHelper#addEdgeLabels}; the last flag is not read.
 */
class SubtreeArranger extends ShapeHelper {
    SubtreeArranger(Node node, LayoutGraph graph) {
        super(node, graph);
    }

    void arrange(GenericTreeLayouter.SubtreeShape shape, byte orientation, double gap, LayoutContext context,
            boolean root) {
        addEdgeLabels(shape, orientation, gap, context);
    }
}
