/*
 * Gives a tree layout the abort handler registered for a graph, so it can call check while it
 * runs.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;

/**
 * What a tree layout asks while it runs: whether it is to stop. It holds the abort handler
 * registered for the graph.
 */
public class TreeInfoProvider {
    private final AbortHandler handler;

    private TreeInfoProvider(AbortHandler handler) {
        this.handler = handler;
    }

    public static TreeInfoProvider create(Graph graph) {
        // The handler is looked up once, at creation.
        return new TreeInfoProvider(AbortHandler.getHandler(graph));
    }

    /** Throws once the graph's abort handler was stopped. */
    public void check() {
        handler.check();
    }
}
