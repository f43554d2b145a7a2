/*
 * Removes the selected self-loops from the graph, runs the core on the rest, and reinserts the
 * loops in a finally block before routing them itself. canLayout removes them too, so the core is
 * only asked about the graph without loops. The list from hideLoops is the only state passed
 * between the steps. showLoops reinserts the same edge objects, so their layouts can be rewritten
 * afterwards.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;

/**
 * A stage that takes the self-loops out while its core runs and then draws each one around the
 * upper right corner of its node: out of the top side's middle, in at the right side's middle,
 * the loops of one node nested 10 apart. A provider under {@link #SCOPE_KEY} limits the stage to
 * the loops it marks.
 */
public class SelfLoopLayouter extends AbstractLayoutStage implements dalrarel.A.G.q {
    public static final Object SCOPE_KEY = "dalrarel.layout.mapping.SelfLoopLayouter.SCOPE_KEY";

    /**
     * Defaults to 0; any value other than 1 gives the right-angle route.
     */
    private byte mode;

    /** 0 turns each loop at a right angle; 1 cuts its outer corner. */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    public boolean canLayout(LayoutGraph graph) {
        final EdgeList loops = hideLoops(graph);
        try {
            return canLayoutCore(graph);
        } finally {
            showLoops(graph, loops);
        }
    }

    public void doLayout(LayoutGraph graph) {
        final EdgeList loops = hideLoops(graph);
        try {
            doLayoutCore(graph);
        } finally {
            showLoops(graph, loops);
        }
        // Counts loops per source node, so the k-th loop of a node is routed at distance 10 * k;
        // merge stores 1 for the first loop and adds one for each later loop.
        final java.util.Map counts = new java.util.HashMap();
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final int k = (Integer) counts.merge(e.source(), 1, (a, b) -> (Integer) a + 1);
            final RectD r = graph.getRectangle(e.source());
            final double d = 10 * k;
            final EdgeLayout l = graph.getLayout(e);
            l.clearPoints();
            // The end points are offsets from the node center: (0, -h/2) is the middle of the top
            // side and (w/2, 0) the middle of the right side.
            l.setSourcePoint(new PointD(0, -r.height / 2));
            l.setTargetPoint(new PointD(r.width / 2, 0));
            // Example: node (0, 0, 40, 20) with d 10 gets bends (20, -10), (50, -10) and (50, 10);
            // mode 1 replaces the corner (50, -10) with (45, -10) and (50, -5).
            l.addPoint(r.getCenterX(), r.y - d);
            if (mode == 1) {
                l.addPoint(r.getMaxX() + d / 2, r.y - d);
                l.addPoint(r.getMaxX() + d, r.y - d / 2);
            } else {
                l.addPoint(r.getMaxX() + d, r.y - d);
            }
            l.addPoint(r.getMaxX() + d, r.getCenterY());
        }
    }

    private static EdgeList hideLoops(LayoutGraph graph) {
        final DataProvider scope = graph.getDataProvider(SCOPE_KEY);
        final EdgeList loops = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // A scope provider limits the stage to loops it marks true; without one, every
            // self-loop is taken.
            if (ec.edge().isSelfLoop() && (scope == null || scope.getBool(ec.edge()))) {
                loops.add(ec.edge());
                graph.removeEdge(ec.edge());
            }
        }
        return loops;
    }

    private static void showLoops(LayoutGraph graph, EdgeList loops) {
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            // Loops are reinserted in the order they were removed.
            graph.reInsertEdge(ec.edge());
        }
    }
}
