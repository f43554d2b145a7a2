/*
 * Takes the graph along with the node, so one provider can answer for nodes of several layout
 * graphs.
 */
package dalrarel.core.layout.orthogonal.boxes;

import dalrarel.graph.base.BoxList;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Gives the boxes ({@link dalrarel.graph.geom.RectD}) a node occupies in a drawing.
 */
public interface BoxProvider {
    BoxList getBoxes(LayoutGraph graph, Node node);
}
