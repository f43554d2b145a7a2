/*
 * Counts layout steps and logs each one with its number through Logger. attach ignores the graph
 * and returns a new counter that starts at zero.
 */
package dalrarel.graph.progress;

import dalrarel.graph.base.Graph;
import dalrarel.graph.util.Logger;

/**
 * Reports the steps a layout of a graph takes, through the debug log.
 */
public class LayoutTracker {
    private int steps;

    public static LayoutTracker attach(Graph graph) {
        return new LayoutTracker();
    }

    public void step() {
        Logger.log("layout step " + ++steps);
    }
}
