/*
 * Passes two queries on to LayoutUtils unchanged, so callers that use these names get the same box
 * and the same test.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.Node;
import dalrarel.graph.geom.RectD;

/**
 * The node boxes of {@link LayoutUtils} under the names the radial layouter uses.
 */
public final class LayoutUtil {
    /**
     * The constructor is private, so the class holds only static methods and is never
     * instantiated.
     */
    private LayoutUtil() {
    }

    /** Whether some node keeps space around it: see {@link LayoutUtils#hasFixedNodes}. */
    public static boolean needsSizeAdjustment(LayoutGraph graph) {
        return LayoutUtils.hasFixedNodes(graph);
    }

    /** The node's box with the space kept around it: see {@link LayoutUtils#getBox}. */
    public static RectD getBoundingBox(LayoutGraph graph, Node v) {
        return LayoutUtils.getBox(graph, v);
    }
}
