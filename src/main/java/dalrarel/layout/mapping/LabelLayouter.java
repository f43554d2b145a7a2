/*
 * Adds other names for the three translator switches and a place method that recomputes an edge
 * label's box from its model along the edge's current path. place needs a LayoutGraph and a label
 * that the graph maps to an edge; update calls place with the default mode.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.OrientedRectangle;

/**
 * The label stage under the names the tree layouters give it (see {@link LabelLayoutTranslator});
 * it also places an edge label where its model and model parameter put it on its edge's path. A
 * label whose model is no edge label model, or that belongs to no edge of a layout graph, stays as
 * it is.
 */
public class LabelLayouter extends LabelLayoutTranslator {
    public void place(Graph graph, EdgeLabel label, LabelMode mode) {
        // A plain Graph yields no owner, so its labels stay as they are.
        final Edge e = graph instanceof LayoutGraph ? ((LayoutGraph) graph).getFeature(label) : null;
        if (e != null && label.getLabelModel() instanceof EdgeLabelModel) {
            // The size comes from the label's width and height and the path runs from source port
            // through bends to target port; the result is copied into the label's own box rather
            // than replacing it.
            final OrientedRectangle box = ((EdgeLabelModel) label.getLabelModel()).getLabelPlacement(
                    new Dimension2D(label.getWidth(), label.getHeight()), ((LayoutGraph) graph).getPath(e), label.getModelParameter());
            label.getOrientedBox().copyFrom(box);
        }
    }

    public void update(LayoutGraph graph, LabelLayout label) {
        place(graph, label, LabelMode.DEFAULT);
    }

    public void setNodeLabelingEnabled(boolean enabled) {
        setTranslateNodeLabels(enabled);
    }

    public void setEdgeLabelingEnabled(boolean enabled) {
        setTranslateEdgeLabels(enabled);
    }

    public void setEdgeLabelPlacementEnabled(boolean enabled) {
        setWriteBackEdgeLabels(enabled);
    }
}
