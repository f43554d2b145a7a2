package dalrarel.A.G.D;

import java.awt.geom.Rectangle2D;

import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.G.RA;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.NodeLabelLayout;

/**
 * The bounds of a group: the box around its nodes, with their labels if so set, widened by the
 * group's insets (the provider under {@link C#C_3}). An empty group keeps its box.
 */
public class F implements D {
    private boolean considerLabels;

    /** Whether the boxes of the nodes' labels count. */
    public void B(boolean considerLabels) {
        this.considerLabels = considerLabels;
    }

    public Rectangle2D A(RA graph, Y group, X nodes) {
        if (nodes.isEmpty()) {
            final RectD r = graph.getRectangle(group);
            return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
        }
        final RectD r = new RectD();
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            r.add(graph.getRectangle(v));
            final NodeLabelLayout[] labels = considerLabels ? graph.getNodeLabelLayout(v) : new NodeLabelLayout[0];
            for (int i = 0; i < labels.length; i++) {
                r.add(labels[i].getOrientedBox().getBoundingBox());
            }
        }
        final DataProvider insets = graph.getDataProvider(C.C_3);
        final DoubleInsets in = insets != null && insets.get(group) != null ? (DoubleInsets) insets.get(group)
                : new DoubleInsets(0, 0, 0, 0);
        return new Rectangle2D.Double(r.x - in.left, r.y - in.top, r.width + in.left + in.right,
                r.height + in.top + in.bottom);
    }
}
