/*
 * Wraps the abort handler registered for a graph, so that an algorithm can call check while it
 * runs.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;

/**
 * The abort handler of a graph, as an algorithm checks it while it runs: see {@link AbortHandler}.
 */
public class GraphInfo {
    /**
     * Looked up once, when the instance is built.
     */
    final AbortHandler handler;

    GraphInfo(Graph graph) {
        this.handler = AbortHandler.getHandler(graph);
    }

    public static GraphInfo getInstance(Graph graph) {
        return new GraphInfo(graph);
    }

    /** Throws once the handler was stopped. */
    public void check() {
        handler.check();
    }
}
