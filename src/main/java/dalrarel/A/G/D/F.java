/*
 * Computes a group's box. calculateBounds returns the group's own rectangle when there are no
 * nodes; otherwise it grows a box over each node and, after B(true), over its label boxes, then
 * hands the box to adjustBounds.
 */
package dalrarel.A.G.D;

import java.awt.geom.Rectangle2D;

import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.G.RA;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.NodeBoundsCalculator;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLabelLayout;

/**
 * The bounds calculator under its short name: the box around the given nodes, with their labels
 * if so set, widened by the group's insets; an empty group keeps its box.
 */
public class F extends NodeBoundsCalculator implements D {
    /**
     * False by default, so labels are left out until B(true) is called.
     */
    private boolean considerLabels;

    /** Whether the boxes of the nodes' labels count. */
    public void B(boolean considerLabels) {
        this.considerLabels = considerLabels;
    }

    public Rectangle2D A(RA graph, Y group, X nodes) { return computeBounds((LayoutGraph) graph, (Node) group, nodes); }

    public Rectangle2D calculateBounds(LayoutGraph graph, Node group, NodeList nodes) {
        if (nodes.isEmpty()) {
            final RectD r = graph.getRectangle(group);
            return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
        }
        final RectD r = new RectD();
        // Example: nodes spanning x 0 to 10 and x 20 to 30 give a box spanning 0 to 30 before
        // adjustBounds.
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            r.add(graph.getRectangle(v));
            // With labels off, the empty array makes the loop below run zero times.
            final NodeLabelLayout[] labels = considerLabels ? graph.getNodeLabelLayout(v) : new NodeLabelLayout[0];
            for (int i = 0; i < labels.length; i++) {
                r.add(labels[i].getOrientedBox().getBoundingBox());
            }
        }
        return adjustBounds(graph, group, nodes, new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }
}
