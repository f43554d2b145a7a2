/*
 * Adds rectangles to a node's SubtreeShape through setRectangleBorder: label boxes placed relative
 * to the node or to its children, and the node box grown by its spacing. Every method works on the
 * node and graph given at construction.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutContext;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.LayoutKeys;
import dalrarel.layout.mapping.NodeSpacing;
import dalrarel.layout.mapping.PlacedRect;

/**
 * Widens the outline of a node's subtree by what lies around the node: its label boxes, the room
 * its node spacing asks for, and the label boxes of the edges to its children.
 */
class ShapeHelper {
    protected final Node node;
    protected final LayoutGraph graph;

    ShapeHelper(Node node, LayoutGraph graph) {
        this.node = node;
        this.graph = graph;
    }

    /** Adds the node's label boxes ({@link LayoutKeys#NODE_BOXES}, their centers given from its center). */
    void addNodeLabels(GenericTreeLayouter.SubtreeShape shape) {
        add(shape, graph.getDataProvider(LayoutKeys.NODE_BOXES), node, graph.getCenterX(node), graph.getCenterY(node), 0);
    }

    /** Adds the room the node's {@link NodeSpacing} asks for on each side. */
    void addNodeSpacing(GenericTreeLayouter.SubtreeShape shape) {
        // The box grows by dx on the left and right and by dy on the top and bottom. A 40 by 20
        // node at (0, 0) with dx 5 and dy 3 adds the box at (-5, -3), 50 by 26.
        final NodeSpacing ns = NodeSpacing.of(graph, node);
        shape.setRectangleBorder(graph.getX(node) - ns.dx, graph.getY(node) - ns.dy, graph.getWidth(node) + 2 * ns.dx,
                graph.getHeight(node) + 2 * ns.dy);
    }

    /**
     * Adds the label boxes of the edges to the node's children ({@link LayoutKeys#EDGE_BOXES}, their
     * centers given from each child's upper left corner), each grown by the gap. The boxes stay where their
     * labels are, whatever the orientation; the context is not asked.
     */
    void addEdgeLabels(GenericTreeLayouter.SubtreeShape shape, byte orientation, double gap, LayoutContext context) {
        final DataProvider boxes = graph.getDataProvider(LayoutKeys.EDGE_BOXES);
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            // Each edge's labels are placed from its target's upper left corner, not from the
            // node's own.
            add(shape, boxes, e, graph.getX(e.target()), graph.getY(e.target()), gap);
        }
    }

    private static void add(GenericTreeLayouter.SubtreeShape shape, DataProvider boxes, Object owner, double x, double y,
            double gap) {
        // A missing provider, or no array for the owner, adds nothing.
        final PlacedRect[] rects = boxes != null ? (PlacedRect[]) boxes.get(owner) : null;
        for (int i = 0; rects != null && i < rects.length; i++) {
            final PlacedRect r = rects[i];
            // Each PlacedRect gives a center offset and a size. Center (10, -5) and size 20 by 10
            // from origin (50, 30) with gap 2 give the box at (48, 18), 24 by 14.
            shape.setRectangleBorder(r.x + x - r.width / 2 - gap, r.y + y - r.height / 2 - gap, r.width + 2 * gap,
                    r.height + 2 * gap);
        }
    }
}
