package dalrarel.layout.mapping;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;

/**
 * Static tools for edge paths.
 */
public final class EdgeShifter {
    private EdgeShifter() {
    }

    /** Lets every edge start and end at the centers of its nodes. */
    public static void prepareGraph(LayoutGraph graph) {
        resetPorts(graph);
    }

    /** Moves every port to the center of its node. */
    public static void resetPorts(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeLayout l = graph.getLayout(ec.edge());
            l.setSourcePoint(PointD.ORIGIN);
            l.setTargetPoint(PointD.ORIGIN);
        }
    }

    /** Removes the bends of every edge. */
    public static void resetBends(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            graph.getLayout(ec.edge()).clearPoints();
        }
    }

    /** Lets the edge run straight from center to center. */
    public static void resetPath(LayoutGraph graph, Edge e) {
        final EdgeLayout l = graph.getLayout(e);
        l.clearPoints();
        l.setSourcePoint(PointD.ORIGIN);
        l.setTargetPoint(PointD.ORIGIN);
    }

    public static void clearPath(LayoutGraph graph, Edge e) {
        resetPath(graph, e);
    }

    /**
     * Turns the path around: the ports swap and the bends run the other way. Reversing an edge in
     * its graph together with this keeps its drawing.
     */
    public static void reverse(EdgeLayout l) {
        final PointD source = l.getSourcePoint();
        l.setSourcePoint(l.getTargetPoint());
        l.setTargetPoint(source);
        final PointList bends = new PointList();
        for (int i = l.pointCount() - 1; i >= 0; i--) {
            bends.add(l.getPoint(i));
        }
        l.clearPoints();
        for (Object o : bends) {
            l.addPoint(((PointD) o).x, ((PointD) o).y);
        }
    }

    public static void reverseBends(EdgeLayout l) {
        reverse(l);
    }

    public static void reversePath(EdgeLayout l) {
        reverse(l);
    }

    /** The whole path of the edge, from source port to target port. */
    public static PointPath getPath(LayoutGraph graph, Edge e) {
        return graph.getPath(e);
    }

    /** Gives back the path of an edge that was reversed for the layout: see {@link #reverse}. */
    public static void restoreLayout(EdgeLayout l) {
        reverse(l);
    }

    /** Moves the nodes, and the bends of the edges between them, by the offsets. */
    public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        final java.util.Set moved = new java.util.HashSet();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            final Node v = nodes.node();
            moved.add(v);
            graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (moved.contains(e.source()) && moved.contains(e.target())) {
                final EdgeLayout l = graph.getLayout(e);
                for (int i = 0; i < l.pointCount(); i++) {
                    l.setPoint(i, l.getPoint(i).x + dx, l.getPoint(i).y + dy);
                }
            }
        }
    }
}
