/*
 * Works out the distance to the children and, in root mode 1, sets the root's source ports. It
 * then picks an alignment code and passes everything to arrange with the port side's turn.
 * minNodeDistance and the channel fraction nodeSpacing are passed unchanged, and group mode only
 * changes the argument after the alignment from 1 to 2.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LayoutKeys;

/**
 * Puts the children of a node in a row on the side its port side grows on, minNodeDistance apart
 * and nodeDistance from the node, with the edges bent through a channel at the fraction
 * nodeSpacing of that distance. The alignment puts the node at the first (a left or top side) or
 * last child (a right side); else the root mode does: mode 1 centres it on its children and spreads
 * the source ports over its far side, edgeSpacing of its width apart, any other on the subtrees.
 * In group mode the children stand in a column instead. With labeling, the distance grows by the
 * tallest label box of the edges to the children.
 */
public class GroupPlacer extends PlacerBase {
    private final PortSide alignment;
    private double nodeDistance = 40;
    private double minNodeDistance = 20;
    private int rootMode;
    private double edgeSpacing = 0.3;
    private double nodeSpacing = 0.5;
    private boolean labelingEnabled;
    private boolean groupMode;

    public GroupPlacer(PortSide portSide, PortSide alignment) {
        super(portSide);
        this.alignment = alignment;
    }

    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    public void setRootMode(int rootMode) {
        this.rootMode = rootMode;
    }

    public void setEdgeSpacing(double edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public void setLabelingEnabled(boolean labelingEnabled) {
        this.labelingEnabled = labelingEnabled;
    }

    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    protected byte childConnector(Node rootNode) {
        return CONNECTOR[portSide.getTurn()];
    }

    protected SubtreeBox placeSubtree(Node root, byte orientation) {
        final int turn = portSide.getTurn();
        // The distance starts at nodeDistance and only grows. Each label box adds its extent
        // across the gap (its height for an even turn, its width for an odd one) to nodeDistance,
        // and the largest result wins: boxes 12 and 18 high with nodeDistance 40 give 58.
        double distance = nodeDistance;
        final DataProvider boxes = graph.getDataProvider(LayoutKeys.EDGE_BOXES);
        // The loop stops at once when labeling is off or there is no boxes provider, so the
        // distance then stays nodeDistance.
        for (Edge e = root.firstOutEdge(); e != null && labelingEnabled && boxes != null; e = e.nextOutEdge()) {
            final RectD[] labels = (RectD[]) boxes.get(e);
            for (int i = 0; labels != null && i < labels.length; i++) {
                distance = Math.max(distance, nodeDistance + (turn % 2 == 0 ? labels[i].height : labels[i].width));
            }
        }
        // In group mode, or in any other root mode, ports are left alone and the edges keep
        // whatever points they already had.
        if (rootMode == TreeLayouter.ROOT_MODE_1 && !groupMode) {
            // the ports spread from the middle, those of the first children to the left
            final double gap = edgeSpacing * (turn % 2 == 0 ? graph.getWidth(root) : graph.getHeight(root));
            final double far = (turn % 2 == 0 ? graph.getHeight(root) : graph.getWidth(root)) / 2;
            // Offsets are centred on zero: three edges with gap 10 get -10, 0 and 10, in out-edge
            // order.
            double at = -gap * (root.outDegree() - 1) / 2;
            for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge(), at += gap) {
                graph.setSourcePointRel(e, unframe(turn, at, far));
            }
        }
        // Alignment turn 1 or 2 gives 2 and turn 3 gives 3; any other turn falls to the root mode,
        // which gives 1 for mode 1 and 0 otherwise. For example, alignment turn 0 with root mode 1
        // gives 1.
        final int align = alignment.getTurn() == 1 || alignment.getTurn() == 2 ? 2
                : alignment.getTurn() == 3 ? 3 : rootMode == TreeLayouter.ROOT_MODE_1 ? 1 : 0;
        return new SubtreeBox(portSide, arrange(graph, root, (GenericTreeLayouter.SubtreeShape) nodeShapes.get(root),
                shapes, turn, minNodeDistance, distance, align, groupMode ? 2 : 1, nodeSpacing));
    }
}
