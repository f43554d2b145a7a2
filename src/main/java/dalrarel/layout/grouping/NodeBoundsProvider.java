/*
 * Computes the rectangle a group node occupies around the given nodes; NodeBoundsCalculator
 * implements it by widening a content box with insets.
 */
package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Gives the bounds a group node takes around the nodes inside it.
 */
public interface NodeBoundsProvider {
    Rectangle2D computeBounds(LayoutGraph graph, Node group, NodeList nodes);
}
