/*
 * Widens a content box by a group's insets in adjustBounds, where the chain computeBounds,
 * calculate, calculateBounds ends; calculateBase reaches adjustBounds directly with a box the
 * caller supplies.
 */
package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Gives a group node the box of what the graph shows while the group's content is laid out (its
 * nodes, edges and labels), widened by the group's insets ({@link LayoutDataKeys#NODE_INSETS},
 * DoubleInsets values). Subclasses override one of computeBounds, calculate and calculateBounds:
 * each calls the next.
 */
public class NodeBoundsCalculator implements NodeBoundsProvider {
    public Rectangle2D computeBounds(LayoutGraph graph, Node group, NodeList nodes) {
        return calculate(graph, group, nodes);
    }

    public Rectangle2D calculate(LayoutGraph graph, Node group, NodeList nodes) {
        return calculateBounds(graph, group, nodes);
    }

    public Rectangle2D calculateBounds(LayoutGraph graph, Node group, NodeList nodes) {
        // The content box is the bounds of everything the graph holds at the time of the call.
        final RectD r = graph.getBounds();
        return adjustBounds(graph, group, nodes, new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }

    /** The content box widened by the group's insets. */
    public Rectangle2D adjustBounds(LayoutGraph graph, Node group, NodeList nodes, Rectangle2D content) {
        // A graph without the insets provider is treated like a group without insets.
        final DataProvider dp = graph.getDataProvider(LayoutDataKeys.NODE_INSETS);
        final DoubleInsets insets = dp != null ? (DoubleInsets) dp.get(group) : null;
        if (insets == null) {
            // Without insets the given rectangle itself comes back, not a copy.
            return content;
        }
        // For content (10, 10, 100, 50) and insets of 5 on every side the result is (5, 5, 110,
        // 60).
        return new Rectangle2D.Double(content.getX() - insets.left, content.getY() - insets.top,
                content.getWidth() + insets.left + insets.right, content.getHeight() + insets.top + insets.bottom);
    }

    public Rectangle2D calculateBase(LayoutGraph graph, Node group, NodeList nodes, Rectangle2D content) {
        return adjustBounds(graph, group, nodes, content);
    }
}
