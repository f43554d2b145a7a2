/*
 * Wraps the abort handler registered for a graph, so that a long layout step can call check and
 * stop.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;

/**
 * Lets a long layout step stop when its caller asks: checks the graph's {@link AbortHandler}.
 */
public class LayoutThrottle {
    private final AbortHandler handler;

    private LayoutThrottle(AbortHandler handler) {
        this.handler = handler;
    }

    /** The throttle of the handler registered for the graph, if any. */
    public static LayoutThrottle forGraph(Graph graph) {
        // A new throttle is built on every call; the handler is looked up at that moment.
        return new LayoutThrottle(AbortHandler.getHandler(graph));
    }

    /** Throws once the handler was stopped. */
    public void check() {
        handler.check();
    }
}
