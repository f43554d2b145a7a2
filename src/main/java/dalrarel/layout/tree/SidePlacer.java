/*
 * A placer configured by bytes and distances that hands all its work to PlacerBase.arrange.
 * cleanupNode gives every child the connector of the child side, and routeEdge turns the root side
 * into arrange's align and the side mask into its style. It keeps no state between calls beyond
 * its settings, and it adds no layout step.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Puts the children of a node side by side on one side of it: below (child side 0), left (1),
 * above (2) or right (3), minNodeDistance apart and nodeDistance from the node. The root side
 * tells where the node stands along its children: a side across that row puts it at that end of
 * the row, any other side centres it on them. Bit 1 of the side mask routes the edges with bends
 * through a channel at the fraction nodeSpacing of the distance; without it they run straight.
 * The default: children below, the node centred over them, straight edges.
 */
public class SidePlacer implements PlacementStrategy {
    /**
     * Only the low two bits of childSide index CONNECTOR and arrange's dir, so 4 acts as 0 and 5
     * as 1.
     */
    private byte childSide;
    private byte rootSide;
    private byte sideMask;
    private double minNodeDistance = 20;
    private double nodeDistance = 40;
    /**
     * The channel fraction, read only when the side mask has the bit of value 1 set: 0.5 with
     * nodeDistance 40 puts the bends 20 beyond the node.
     */
    private double nodeSpacing = 0.5;

    public SidePlacer() {
    }

    public SidePlacer(byte childSide, byte rootSide, byte sideMask, double minNodeDistance, double nodeDistance) {
        this.childSide = childSide;
        this.rootSide = rootSide;
        this.sideMask = sideMask;
        this.minNodeDistance = minNodeDistance;
        this.nodeDistance = nodeDistance;
    }

    /** The child side. */
    public byte getSide() {
        return childSide;
    }

    public void setChildSide(byte childSide) {
        this.childSide = childSide;
    }

    public void setRootSide(byte rootSide) {
        this.rootSide = rootSide;
    }

    public void setSideMask(byte sideMask) {
        this.sideMask = sideMask;
    }

    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public LayoutStep createEdgeContext(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
        return null;
    }

    public void cleanupNode(Node node, NodeIdIndex orientations) {
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            orientations.setInt(e.target(), PlacerBase.CONNECTOR[childSide & 3]);
        }
    }

    public GenericTreeLayouter.SubtreeShape routeEdge(DataProvider nodeShapes, DataProvider shapes, LayoutGraph graph,
            Node node, byte orientation) {
        // a root side across the row: 1 or 3 along x (children above or below), 0 or 2 along y
        final boolean across = (rootSide + childSide) % 2 == 1;
        // the row runs left to right or top to bottom, so its first end is the left or the upper one
        final int align = !across ? 0 : rootSide == 1 || rootSide == 2 ? 2 : 3;
        // Example with children below (child side 0): root side 1 gives align 2, putting the node
        // at the row's left end; root side 3 gives align 3, the right end; root side 0 or 2 sums
        // evenly and centres the node. The orientation argument is not read.
        return PlacerBase.arrange(graph, node, (GenericTreeLayouter.SubtreeShape) nodeShapes.get(node), shapes,
                childSide & 3, minNodeDistance, nodeDistance, align, (sideMask & 1) != 0 ? 1 : 0, nodeSpacing);
    }
}
