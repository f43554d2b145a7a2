/*
 * Reads each node's spacing from the graph's provider and compares spacings by their two values.
 * Every lookup falls back to the shared NONE, so callers never receive null.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;

/**
 * The room a node wants kept free around it: dx on its left and right, dy above and below it.
 * A graph gives it per node under {@link #NODE_SPACING_KEY}.
 */
public class NodeSpacing {
    public static final Object NODE_SPACING_KEY = "dalrarel.layout.mapping.NodeSpacing.NODE_SPACING_KEY";

    public static final NodeSpacing NONE = new NodeSpacing(0, 0);

    public final double dx;
    public final double dy;

    public NodeSpacing(double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * True whenever a provider is registered, even if it gives no spacing for some of the nodes.
     */
    public static boolean isRegistered(Graph graph) {
        return graph.getDataProvider(NODE_SPACING_KEY) != null;
    }

    /** The node's spacing, or {@link #NONE}. */
    public static NodeSpacing of(Graph graph, Node v) {
        final DataProvider dp = graph.getDataProvider(NODE_SPACING_KEY);
        final Object spacing = dp != null ? dp.get(v) : null;
        // A missing provider, a null value or a value of another type all yield NONE.
        return spacing instanceof NodeSpacing ? (NodeSpacing) spacing : NONE;
    }

    public boolean equals(Object o) {
        return o instanceof NodeSpacing && ((NodeSpacing) o).dx == dx && ((NodeSpacing) o).dy == dy;
    }

    public int hashCode() {
        // Example: dx 1 and dy 0 give Double.hashCode(1.0) * 31 + 0, because 0.0 hashes to 0.
        return Double.hashCode(dx) * 31 + Double.hashCode(dy);
    }
}
