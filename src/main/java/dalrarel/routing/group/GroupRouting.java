/*
 * A static entry point that cannot be instantiated. Each call builds a new GroupRouter and runs it
 * on the graph with a new D, so no router state carries over between calls.
 */
package dalrarel.routing.group;

import dalrarel.A.G.P.D;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Routes the edges of a graph orthogonally, with the edges that share a group id at a common
 * node (the graph's providers under GroupingKeys.SOURCE_GROUPID_KEY and TARGET_GROUPID_KEY)
 * bundled there.
 */
public final class GroupRouting {
    private GroupRouting() {
    }

    public static void route(LayoutGraph graph) {
        new GroupRouter().route(graph, new D());
    }
}
