/*
 * Reads a LayoutUtils value for each node from the graph's provider under NODE_BOX_KEY and grows
 * the node's rectangle by its insets. getBox and hasFixedNodes both go through boxOf, so a graph
 * without the provider behaves as if no node keeps any space.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.RectD;

/**
 * The box a node takes in a layout: the space kept free around it on each side, given for each
 * node under {@link #NODE_BOX_KEY}. {@link #NONE_VALUE} keeps no space.
 */
public class LayoutUtils {
    public static final Object NODE_BOX_KEY = "dalrarel.layout.mapping.LayoutUtils.NODE_BOX_KEY";

    public static final LayoutUtils NONE_VALUE = new LayoutUtils(new DoubleInsets(0, 0, 0, 0));

    private final DoubleInsets space;

    public LayoutUtils(DoubleInsets space) {
        this.space = space;
    }

    /** The node's box with the space kept around it. */
    public static RectD getBox(LayoutGraph graph, Node v) {
        final RectD r = graph.getRectangle(v);
        final LayoutUtils box = boxOf(graph, v);
        if (box == null) {
            return r;
        }
        final DoubleInsets s = box.space;
        // Example: rectangle (10, 20, 30, 40) with left 2, top 3, right 4 and bottom 5 gives (8,
        // 17, 36, 48).
        return new RectD(r.x - s.left, r.y - s.top, r.width + s.left + s.right, r.height + s.top + s.bottom);
    }

    /** Whether some node has a box other than {@link #NONE_VALUE}. */
    public static boolean hasFixedNodes(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final LayoutUtils box = boxOf(graph, nc.node());
            // The shown class does not override equals, so this is an identity test: any box other
            // than the shared NONE_VALUE instance counts, including a separately built box with no
            // space.
            if (box != null && !box.equals(NONE_VALUE)) {
                return true;
            }
        }
        return false;
    }

    private static LayoutUtils boxOf(LayoutGraph graph, Node v) {
        final DataProvider dp = graph.getDataProvider(NODE_BOX_KEY);
        // The provider's value is cast, so for every node asked it must be a LayoutUtils or null.
        return dp == null ? null : (LayoutUtils) dp.get(v);
    }
}
