/*
 * Configures the shared placement of PlacerBase for children below the node. The setters fix the
 * distances and the column mode, and placeSubtree hands them to arrange with every child on side
 * 0.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Node;

/**
 * Puts the children of a node below it in two columns, alternately left and right of its middle,
 * or, vertical, in one column starting half the parent distance in from its left side: siblings
 * the sibling distance apart, the first row the parent distance below the node. Each edge bends
 * once, level with its child.
 */
public class MultiChildPlacer extends PlacerBase {
    private boolean vertical;
    private double siblingDistance = 20;
    private double parentDistance = 40;

    public MultiChildPlacer() {
        super(PortSide.CENTER);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setSiblingDistance(double siblingDistance) {
        this.siblingDistance = siblingDistance;
    }

    public void setParentDistance(double parentDistance) {
        this.parentDistance = parentDistance;
    }

    /**
     * Every child gets CONNECTOR[0], the same connector SidePlacer gives with child side 0.
     */
    protected byte childConnector(Node rootNode) {
        return CONNECTOR[0];
    }

    /**
     * Style 2 is the single column and 3 the alternating pair. Align and channel are passed as 0
     * because neither style reads them.
     */
    protected SubtreeBox placeSubtree(Node root, byte orientation) {
        return new SubtreeBox(portSide, arrange(graph, root, (GenericTreeLayouter.SubtreeShape) nodeShapes.get(root),
                shapes, 0, siblingDistance, parentDistance, 0, vertical ? 2 : 3, 0));
    }
}
