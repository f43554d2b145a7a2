/*
 * Hands its placement to arrange. The turn of its port side picks both the connector and the
 * direction, and the two margins are passed as the gaps; the remaining spacing arguments are zero.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Node;

/**
 * Puts the children of a node in a row on the side its port side grows on, the node centred on
 * them: the left margin apart and the right margin beyond the node, with straight edges.
 */
public class ChildPlacer extends PlacerBase {
    /**
     * Defaults: 20 between children and 40 from the node, until the setters change them.
     */
    private double leftMargin = 20;
    private double rightMargin = 40;

    /** The alignment is {@link PlacerBase.Alignment#CENTER}, the only one there is. */
    public ChildPlacer(PortSide side, Alignment alignment) {
        super(side);
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    protected byte childConnector(Node rootNode) {
        return CONNECTOR[portSide.getTurn()];
    }

    protected SubtreeBox placeSubtree(Node root, byte orientation) {
        // The alignment given to the constructor is never stored, so it plays no part here.
        return new SubtreeBox(portSide, arrange(graph, root, (GenericTreeLayouter.SubtreeShape) nodeShapes.get(root),
                shapes, portSide.getTurn(), leftMargin, rightMargin, 0, 0, 0));
    }
}
