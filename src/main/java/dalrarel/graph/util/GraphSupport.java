/*
 * Binds one layout graph and runs a new FixupStage over it on each apply; forGraph is the only way
 * to create an instance, because the constructor is private.
 */
package dalrarel.graph.util;

import dalrarel.layout.mapping.FixupStage;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Work done on a whole layout graph.
 */
public class GraphSupport {
    private final LayoutGraph graph;

    private GraphSupport(LayoutGraph graph) {
        this.graph = graph;
    }

    public static GraphSupport forGraph(LayoutGraph graph) {
        return new GraphSupport(graph);
    }

    /** Tidies every edge path, as {@link FixupStage} does. */
    public void apply() {
        new FixupStage().doLayout(graph);
    }
}
