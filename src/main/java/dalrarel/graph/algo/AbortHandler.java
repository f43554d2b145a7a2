/*
 * A stop flag looked up per graph through a data provider keyed by a string constant. Once stop is
 * called, check throws and isStopped is true from then on, as nothing clears the flag.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;

/**
 * Lets a caller stop an algorithm that runs on a graph: the caller registers a handler under
 * {@link #ABORT_HANDLER_DPKEY} (a provider that gives it for the graph) and calls {@link #stop()};
 * the algorithm calls {@link #check()} as it goes, which then throws.
 */
public class AbortHandler {
    public static final Object ABORT_HANDLER_DPKEY = "dalrarel.graph.algo.AbortHandler.ABORT_HANDLER_DPKEY";

    /**
     * Volatile, so a stop from one thread is seen by an algorithm checking on another.
     */
    private volatile boolean stopped;

    public static boolean hasHandler(Graph graph) {
        return graph.getDataProvider(ABORT_HANDLER_DPKEY) != null;
    }

    /** The handler registered for the graph, or a fresh one that nobody stops. */
    public static AbortHandler getHandler(Graph graph) {
        final DataProvider dp = graph.getDataProvider(ABORT_HANDLER_DPKEY);
        // A fresh handler is never registered, so a stop on it reaches no algorithm that looks the
        // handler up again.
        return dp != null ? (AbortHandler) dp.get(graph) : new AbortHandler();
    }

    public void stop() {
        stopped = true;
    }

    /** Throws an IllegalStateException once {@link #stop()} was called. */
    public void check() {
        if (stopped) {
            throw new IllegalStateException("Algorithm aborted");
        }
    }

    /** Whether {@link #stop()} was called. */
    public boolean isStopped() {
        return stopped;
    }
}
