/*
 * Stores a label's place as its anchor offset from the node's upper left corner, along with its
 * size and up vector, so the label moves with its node. Example: a node at (100, 50) and a label
 * anchor at (110, 70) give the parameter anchor (10, 20), which is placed back at (110, 70).
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.OrientedRectangle;

/**
 * A node label model that lets a label stand anywhere: its parameter is the label's box relative
 * to the node's upper left corner, and the one place it offers is where the label stands.
 */
public class FreeNodeLabelModel implements LabelModel {
    public Object[] getParameters(OrientedRectangle box, NodeLayout node) {
        return new Object[]{createModelParameter(box, node)};
    }

    public OrientedRectangle getLabelPlacement(Dimension2D size, NodeLayout node, Object parameter) {
        final OrientedBox p = (OrientedBox) parameter;
        // The size comes from the argument, not from the stored box.
        return new OrientedRectangle(node.getX() + p.getAnchorX(), node.getY() + p.getAnchorY(),
                size.getWidth(), size.getHeight(), p.getUpX(), p.getUpY());
    }

    public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
        return new OrientedRectangle(box.getAnchorX() - node.getX(), box.getAnchorY() - node.getY(),
                box.getWidth(), box.getHeight(), box.getUpX(), box.getUpY());
    }
}
