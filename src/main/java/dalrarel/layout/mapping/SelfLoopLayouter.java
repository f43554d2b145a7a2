package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;

/**
 * A stage that takes the self-loops out of the graph while its core runs and then draws each one
 * as a rectangle over its node's upper right corner, from the middle of the top side to the middle
 * of the right side; further loops at one node go around the earlier ones. A provider under
 * {@link #SCOPE_KEY} limits the stage to the loops it marks.
 */
public class SelfLoopLayouter extends AbstractLayoutStage implements dalrarel.A.G.q {
    public static final Object SCOPE_KEY = "dalrarel.layout.mapping.SelfLoopLayouter.SCOPE_KEY";

    private byte mode;
    private double distance = 10;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        final DataProvider scope = graph.getDataProvider(SCOPE_KEY);
        final EdgeList loops = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop() && (scope == null || scope.getBool(ec.edge()))) {
                loops.add(ec.edge());
                graph.removeEdge(ec.edge());
            }
        }
        try {
            doLayoutCore(graph);
        } finally {
            for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
                graph.reInsertEdge(ec.edge());
            }
        }
        final java.util.Map count = new java.util.HashMap();
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final Node v = e.source();
            final int k = count.containsKey(v) ? (Integer) count.get(v) + 1 : 1;
            count.put(v, k);
            final double w = graph.getWidth(v);
            final double h = graph.getHeight(v);
            final double top = graph.getY(v) - k * distance;
            final double right = graph.getX(v) + w + k * distance;
            final EdgeLayout l = graph.getLayout(e);
            l.clearPoints();
            l.setSourcePoint(new PointD(0, -h / 2));
            l.setTargetPoint(new PointD(w / 2, 0));
            l.addPoint(graph.getCenterX(v), top);
            l.addPoint(right, top);
            l.addPoint(right, graph.getCenterY(v));
        }
    }
}
