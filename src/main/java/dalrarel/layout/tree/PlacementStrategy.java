/*
 * Defines the three operations the tree layouter asks of a placer, plus default aliases for each.
 * Implementers supply createEdgeContext, cleanupNode and routeEdge; every alias forwards to one of
 * them, so a caller may use any name. PlacerBase reverses this: it makes the three final and has
 * them forward to aliases it overrides.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places the subtree of a node for {@link GenericTreeLayouter}: it may give a step to run around
 * the layout, gives each child the side it connects on, and places the subtree once its children's
 * subtrees are placed. The callers name each of the three in several ways; each other name leads
 * to the first one.
 */
public interface PlacementStrategy {
    /** A step run before and after the placement, or null. */
    LayoutStep createEdgeContext(GenericTreeLayouter layouter, LayoutGraph graph, Node node);

    /** Writes into the map the connector side of each child of the node. */
    void cleanupNode(Node node, NodeIdIndex orientations);

    /**
     * Places the children's subtrees, whose shapes the second provider gives, around the node,
     * whose own new shape the first provider gives, and returns the shape of the whole subtree.
     */
    GenericTreeLayouter.SubtreeShape routeEdge(DataProvider nodeShapes, DataProvider shapes, LayoutGraph graph,
            Node node, byte orientation);

    /**
     * Both step aliases go straight to createEdgeContext, so for a plain implementer an override
     * of one alias is seen only by callers that use that alias.
     */
    default LayoutStep createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
        return createEdgeContext(layouter, graph, node);
    }

    default LayoutStep createSubtreeLayout(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
        return createEdgeContext(layouter, graph, node);
    }

    /**
     * This alias and place write the same map entries as cleanupNode.
     */
    default void assignOrientations(Node node, NodeIdIndex orientations) {
        cleanupNode(node, orientations);
    }

    default void place(Node node, NodeIdIndex orientations) {
        cleanupNode(node, orientations);
    }

    /**
     * Like createNodeShape below, this is a pure alias of routeEdge: the returned shape is
     * whatever routeEdge builds.
     */
    default GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider shapes,
            LayoutGraph graph, Node node, byte orientation) {
        return routeEdge(nodeShapes, shapes, graph, node, orientation);
    }

    default GenericTreeLayouter.SubtreeShape createNodeShape(DataProvider nodeShapes, DataProvider shapes,
            LayoutGraph graph, Node node, byte orientation) {
        return routeEdge(nodeShapes, shapes, graph, node, orientation);
    }
}
