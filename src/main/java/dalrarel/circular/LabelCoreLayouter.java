/*
 * Overrides both hooks of CoreLayouter: circleOrder puts the representatives and what they reach
 * first and records the result, and getDiameter widens a node's room to cover its labels when
 * label aware. The representative list is set from outside and may hold nodes of other graphs,
 * which are ignored.
 */
package dalrarel.circular;

import java.util.HashSet;
import java.util.Set;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A core layouter that starts the circle with the representative nodes, those that link the
 * group to others, and the nodes they reach. Label aware, it keeps room for each node's labels
 * too. The nodes of its last layout, in circle order, are its label nodes.
 */
class LabelCoreLayouter extends CoreLayouter {
    private boolean labelAware;
    private NodeList representative = new NodeList();
    private NodeList labelNodes = new NodeList();

    void setLabelAware(boolean labelAware) {
        this.labelAware = labelAware;
    }

    void setRepresentative(NodeList representative) {
        this.representative = representative;
    }

    NodeList getLabelNodes() {
        return labelNodes;
    }

    protected NodeList circleOrder(LayoutGraph graph) {
        final NodeList order = new NodeList();
        final Set seen = new HashSet();
        for (NodeCursor nc = representative.nodes(); nc.ok(); nc.next()) {
            if (nc.node().getGraph() == graph) {
                visit(nc.node(), seen, order);
            }
        }
        // The base order, sorted or depth-first, only adds what the representatives did not reach,
        // since visit on a seen node does nothing.
        for (NodeCursor nc = super.circleOrder(graph).nodes(); nc.ok(); nc.next()) {
            visit(nc.node(), seen, order);
        }
        // Kept so getLabelNodes returns the order of the latest layout; before any layout it is an
        // empty list.
        labelNodes = order;
        return order;
    }

    protected double getDiameter(LayoutGraph graph, Node v) {
        double d = super.getDiameter(graph, v);
        final LabelLayout[] labels = graph.getNodeLabelLayout(v);
        final PointD c = graph.getCenter(v);
        for (int i = 0; labelAware && i < labels.length; i++) {
            final RectD b = labels[i].getBox();
            // Example: center (0, 0) and a label box from x 10 to 50 and y -5 to 5 give 2 ·
            // hypot(50, 5) ≈ 100.5, which replaces a smaller node diagonal.
            d = Math.max(d, 2 * Math.hypot(Math.max(c.x - b.x, b.getMaxX() - c.x),
                    Math.max(c.y - b.y, b.getMaxY() - c.y)));
        }
        return d;
    }
}
