/*
 * Copies a node's insets from the graph's provider into a new object. When the graph has no
 * provider under INSETS_KEY, or DoubleInsets.of returns null for the node's value, every side is
 * 0.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.grouping.LayoutDataKeys;

/**
 * The insets a node holds under {@link LayoutDataKeys#INSETS_KEY}, none when it holds none.
 */
public class NodeInsets extends DoubleInsets {
    private NodeInsets(DoubleInsets i) {
        super(i.top, i.left, i.bottom, i.right);
    }

    public static NodeInsets create(LayoutGraph graph, Node v) {
        final DataProvider dp = graph.getDataProvider(LayoutDataKeys.INSETS_KEY);
        final DoubleInsets insets = dp != null ? DoubleInsets.of(dp.get(v)) : null;
        return new NodeInsets(insets != null ? insets : new DoubleInsets(0, 0, 0, 0));
    }
}
