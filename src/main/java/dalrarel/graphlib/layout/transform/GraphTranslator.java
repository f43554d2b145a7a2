/*
 * Applies a rigid change to a layout graph, in place on the graph it is given. doLayoutCore, in
 * mode 2 only, turns every node center, bend, source point and target point about the origin by
 * the set angle. translate shifts node locations and bends by a fixed offset. The mode and the
 * angle are plain settings, read at the time of the call.
 */
package dalrarel.graphlib.layout.transform;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Moves or turns a whole layout: node centers, bends and ports.
 */
public class GraphTranslator {
    /**
     * Only the value 2 makes doLayoutCore do anything; every other value returns at once.
     */
    private int mode;
    /**
     * Kept in degrees and turned into radians at each call.
     */
    private double rotation;

    /** 2 turns the graph about the origin by the rotation; the other modes leave it. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The angle to turn by, in degrees; positive turns from the x axis towards the y axis. */
    public void setRotation(double degrees) {
        rotation = degrees;
    }

    public void doLayoutCore(LayoutGraph graph) {
        if (mode != 2) {
            return;
        }
        // Example: a rotation of 90 gives a = pi/2, and turn maps (1, 0) to about (0, 1) and (0,
        // 1) to about (-1, 0), up to the rounding of cos(pi/2).
        final double a = Math.toRadians(rotation);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // The center is turned, not the location, so the node's middle lands on the turned
            // point and its size stays the same; turning the top-left corner instead would shift
            // the node by its size.
            graph.setCenter(nc.node(), turn(graph.getCenter(nc.node()), a));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeLayout l = graph.getLayout(ec.edge());
            // Each bend is turned in turn and written back by its index through setPoint.
            for (int i = 0; i < l.pointCount(); i++) {
                final PointD p = turn(l.getPoint(i), a);
                l.setPoint(i, p.x, p.y);
            }
            // Source and target points are turned with the same angle as the bends.
            l.setSourcePoint(turn(l.getSourcePoint(), a));
            l.setTargetPoint(turn(l.getTargetPoint(), a));
        }
    }

    private static PointD turn(PointD p, double a) {
        // Applies x' = x cos a - y sin a and y' = x sin a + y cos a, returning a new point; p is
        // only read.
        return new PointD(p.x * Math.cos(a) - p.y * Math.sin(a), p.x * Math.sin(a) + p.y * Math.cos(a));
    }

    /** Moves every node and bend of the graph by (dx, dy). */
    public static void translate(LayoutGraph graph, double dx, double dy) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            // Example: a node at (10, 20) with dx 5 and dy -5 ends at (15, 15); the size is left
            // alone.
            graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeLayout l = graph.getLayout(ec.edge());
            for (int i = 0; i < l.pointCount(); i++) {
                // Only the bends are moved here; source and target points are not set.
                l.setPoint(i, l.getPoint(i).x + dx, l.getPoint(i).y + dy);
            }
        }
    }
}
