/*
 * Passes the graph to GraphInfo; isAborted asks the inherited handler whether it was stopped, so
 * callers test a flag instead of catching an exception.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;

/**
 * The abort handler of a graph, polled instead of checked: see {@link AbortHandler}.
 */
public class AbortGuard extends GraphInfo {
    AbortGuard(Graph graph) {
        super(graph);
    }

    public static AbortGuard create(Graph graph) {
        return new AbortGuard(graph);
    }

    public boolean isAborted() {
        return handler.isStopped();
    }
}
