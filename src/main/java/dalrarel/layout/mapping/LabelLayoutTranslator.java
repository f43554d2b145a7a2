package dalrarel.layout.mapping;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.DataProviderFactory;

/**
 * Hands the graph's labels to the core: while the core runs, the boxes of the node labels lie under
 * {@link LayoutKeys#NODE_BOXES} and those of the edge labels under {@link LayoutKeys#EDGE_BOXES},
 * as the keys tell; the labels themselves lie under {@link LabelKeys}. Written back, each edge label
 * takes the place its box has then.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
    private boolean translateNodeLabels;
    private boolean translateEdgeLabels;
    private boolean writeBackEdgeLabels;

    public void setTranslateNodeLabels(boolean translate) {
        translateNodeLabels = translate;
    }

    public void setTranslateEdgeLabels(boolean translate) {
        translateEdgeLabels = translate;
    }

    public void setWriteBackEdgeLabels(boolean writeBack) {
        writeBackEdgeLabels = writeBack;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        final NodeMap nodeBoxes = DataProviderFactory.createNodeMap();
        final EdgeMap edgeBoxes = DataProviderFactory.createEdgeMap();
        if (translateNodeLabels) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node v = nc.node();
                nodeBoxes.set(v, boxes(graph.getLabelLayout(v), graph.getCenterX(v), graph.getCenterY(v)));
            }
            graph.addDataProvider(LayoutKeys.NODE_BOXES, nodeBoxes);
            graph.addDataProvider(LabelKeys.NODE_LABELS_KEY, new Labels(graph, true));
        }
        if (translateEdgeLabels) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                edgeBoxes.set(e, boxes(graph.getLabelLayout(e), graph.getX(e.target()), graph.getY(e.target())));
            }
            graph.addDataProvider(LayoutKeys.EDGE_BOXES, edgeBoxes);
            graph.addDataProvider(LabelKeys.EDGE_LABELS_KEY, new Labels(graph, false));
        }
        try {
            doLayoutCore(graph);
        } finally {
            if (translateEdgeLabels && writeBackEdgeLabels) {
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    final EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
                    final PlacedRect[] boxes = (PlacedRect[]) edgeBoxes.get(ec.edge());
                    for (int i = 0; boxes != null && i < labels.length; i++) {
                        final RectD old = labels[i].getOrientedBox().getBoundingBox();
                        labels[i].getOrientedBox().moveBy(boxes[i].x - old.x, boxes[i].y - old.y);
                    }
                }
            }
            graph.removeDataProvider(LayoutKeys.NODE_BOXES);
            graph.removeDataProvider(LayoutKeys.EDGE_BOXES);
            graph.removeDataProvider(LabelKeys.NODE_LABELS_KEY);
            graph.removeDataProvider(LabelKeys.EDGE_LABELS_KEY);
        }
    }

    /** The boxes of the labels, each at the offset of its center from (x, y). */
    private static PlacedRect[] boxes(LabelLayout[] labels, double x, double y) {
        final PlacedRect[] boxes = new PlacedRect[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final RectD r = labels[i].getOrientedBox().getBoundingBox();
            boxes[i] = new PlacedRect(r.getCenterX() - x, r.getCenterY() - y, r.width, r.height);
        }
        return boxes;
    }

    /** The labels of each node or edge. */
    private static class Labels extends dalrarel.graph.util.ObjectDataProvider {
        private final LayoutGraph graph;
        private final boolean nodes;

        Labels(LayoutGraph graph, boolean nodes) {
            this.graph = graph;
            this.nodes = nodes;
        }

        public Object get(Object o) {
            return nodes ? (Object) graph.getLabelLayout((Node) o) : graph.getLabelLayout((Edge) o);
        }
    }
}
