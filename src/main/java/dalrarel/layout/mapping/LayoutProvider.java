/*
 * Gives the stored layouts of a graph's elements: one box per node, one path per edge, label
 * layouts as arrays, and an integer bounding box.
 */
package dalrarel.layout.mapping;

import java.awt.Rectangle;

/**
 * The layouts of a graph's nodes, edges and labels, looked up by their objects.
 */
public interface LayoutProvider extends NodeLayoutProvider {
    NodeLayout getNodeLayout(Object node);

    EdgeLayout getEdgeLayout(Object edge);

    NodeLabelLayout[] getNodeLabelLayout(Object node);

    EdgeLabelLayout[] getEdgeLabelLayout(Object edge);

    Rectangle getBoundingBox();
}
