package dalrarel.graph.progress;

import dalrarel.graph.base.Graph;

/**
 * Counts the steps a layout of a graph has taken.
 */
public class LayoutTracker {
    private int steps;

    public static LayoutTracker attach(Graph graph) {
        return new LayoutTracker();
    }

    public void step() {
        steps++;
    }
}
