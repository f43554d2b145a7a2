/*
 * For each placement, looks up the root's GroupPlacementInfo under PLACEMENT_INFO_KEY. It adds the
 * info's offsets to the fixed spacing and distance, then calls arrange with the mode as the
 * direction. The info only stores what applyTo was given, so applyTo must run before the placement
 * reads it.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;

/**
 * Puts the children of a node in a row on the side its mode names (0 below, 1 left, 2 above,
 * 3 right), centred on the node, 20 apart and 40 beyond it: the node's placement info widens the
 * gaps by the offsets it holds, those between the children by the x and the one to them by the y
 * offset. The infos lie under
 * {@link #PLACEMENT_INFO_KEY}; a tree layout hands them the room a group's insets ask for.
 */
public class GroupLayouter extends PlacerBase {
    public static final Object PLACEMENT_INFO_KEY = "dalrarel.layout.tree.GroupLayouter.PLACEMENT_INFO_KEY";

    private final int mode;
    private double spacing = 20;
    private double distance = 40;

    public GroupLayouter(int mode) {
        // The port side is fixed at CENTER; only the mode picks the side.
        super(PortSide.CENTER);
        // The mask keeps the two low bits, so any int maps into 0 to 3 and is a valid index into
        // CONNECTOR; 5 becomes 1 and -1 becomes 3.
        this.mode = mode & 3;
    }

    public int getMode() {
        return mode;
    }

    protected byte childConnector(Node rootNode) {
        return CONNECTOR[mode];
    }

    protected SubtreeBox placeSubtree(Node root, byte orientation) {
        final DataProvider infos = graph.getDataProvider(PLACEMENT_INFO_KEY);
        // A missing provider or a node without an info adds nothing. With dx 10 and dy 5, the
        // children end up 30 apart and 45 from the node.
        final GroupPlacementInfo info = infos != null ? (GroupPlacementInfo) infos.get(root) : null;
        return new SubtreeBox(portSide, arrange(graph, root, (GenericTreeLayouter.SubtreeShape) nodeShapes.get(root),
                shapes, mode, spacing + (info != null ? info.dx : 0), distance + (info != null ? info.dy : 0), 0, 0, 0));
    }

    /** The priority of a node among the members of its group, and the offsets handed to it. */
    public static class GroupPlacementInfo {
        private final int priority;
        private double dx;
        private double dy;

        public GroupPlacementInfo(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        /** Takes the offsets for the node, placed by the layouter's placer of the mode. */
        public void applyTo(Node v, GenericTreeLayouter layouter, int mode, double dx, double dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }
}
