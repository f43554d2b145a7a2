/*
 * Wraps another PlacementStrategy and passes each call through to it. createEdgeContext returns
 * the inner createProcessor result, and cleanupNode calls the inner assignOrientations. routeEdge
 * calls the inner placeSubtree and enlarges the shape it returns by the insets. Of the
 * constructor's arguments, only the inner strategy and the insets are kept.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * The placer of a node that represents a group: the inner placer places the subtree, and the
 * subtree's outline grows by the group's insets, so that the group's box, made around its members
 * once the layout is done, keeps clear of the other subtrees. The members, shapes, labeling flags
 * and partitioner are those of the layout; the outline is all this placer changes.
 */
class GroupNodePlacer implements PlacementStrategy {
    private final PlacementStrategy inner;
    private final DoubleInsets insets;

    GroupNodePlacer(PlacementStrategy inner, Node group, NodeList children, NodeMap shapes, NodeMap representatives,
            DoubleInsets insets, boolean nodeLabels, boolean edgeLabels, SubtreeLayouter partitioner) {
        this.inner = inner;
        this.insets = insets;
    }

    PlacementStrategy getInner() {
        return inner;
    }

    public LayoutStep createEdgeContext(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
        return inner.createProcessor(layouter, graph, node);
    }

    public void cleanupNode(Node node, NodeIdIndex orientations) {
        inner.assignOrientations(node, orientations);
    }

    public GenericTreeLayouter.SubtreeShape routeEdge(DataProvider nodeShapes, DataProvider shapes, LayoutGraph graph,
            Node node, byte orientation) {
        final GenericTreeLayouter.SubtreeShape shape = inner.placeSubtree(nodeShapes, shapes, graph, node, orientation);
        // With null insets the inner shape comes back unchanged.
        if (insets != null) {
            // The shape is changed in place. A shape from (0, 0) to (100, 50) with insets of 5 on
            // every side becomes the box at (-5, -5), 110 wide and 60 high.
            shape.setRectangleBorder(shape.getLeft() - insets.left, shape.getTop() - insets.top,
                    shape.getRight() - shape.getLeft() + insets.left + insets.right,
                    shape.getBottom() - shape.getTop() + insets.top + insets.bottom);
        }
        return shape;
    }
}
