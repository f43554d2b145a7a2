/*
 * Computes a circular placement in two steps: circleOrder fixes the sequence of nodes, and
 * doLayoutCore sets their centers. The radius comes from the largest diameter any node reports
 * through getDiameter, so one big node widens the whole circle. Subclasses change the result by
 * overriding those two hooks, and the package-private visit is the depth-first walk they share.
 */
package dalrarel.circular;

import java.util.Comparator;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places all nodes of the graph on one circle about the origin, evenly spaced and so far out
 * that no two of them come closer than the node spacing, however each one is turned. The first
 * node sits at the start angle plus the angle span, the others follow in growing angle. The
 * nodes go round in depth-first order along their edges, or, when edges are sorted, in the
 * order of their angles about their common center in the drawing given.
 */
public class CoreLayouter extends AbstractLayouter {
    private boolean sortEdges;
    private double angle;
    private double angleSpan;
    /**
     * The gap kept between the circles of two neighbouring nodes; with no setter here it stays 20.
     */
    private double nodeSpacing = 20;

    public void setSortEdges(boolean sortEdges) {
        this.sortEdges = sortEdges;
    }

    /** The start angle, in radians. */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    /** How far the first node sits past the start angle, in radians. */
    public void setAngleSpan(double angleSpan) {
        this.angleSpan = angleSpan;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    /**
     * Accepts every graph, an empty one included.
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    public void doLayoutCore(LayoutGraph graph) {
        final NodeList order = circleOrder(graph);
        final int n = order.size();
        // Every node gets the room of the largest one. Example: six nodes of diameter 40 with
        // spacing 20 give r = 60 / (2 sin 30°) = 60, so neighbours are 60 apart, exactly diameter
        // plus spacing. Fewer than two nodes put r at 0, which also avoids dividing by sin π = 0
        // for a single node.
        double size = 0;
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
            size = Math.max(size, getDiameter(graph, nc.node()));
        }
        // neighbours on the circle are a chord of 2 r sin(π / n) apart
        final double r = n < 2 ? 0 : (size + nodeSpacing) / (2 * Math.sin(Math.PI / n));
        int i = 0;
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next(), i++) {
            // Node i sits i/n of a full turn past the first: with n = 4, start 0 and span π/2 the
            // angles are π/2, π, 3π/2 and 2π.
            final double a = angle + angleSpan + 2 * Math.PI * i / n;
            graph.setCenter(nc.node(), r * Math.cos(a), r * Math.sin(a));
        }
    }

    /** The diameter of the circle about the node's center that holds it. */
    protected double getDiameter(LayoutGraph graph, Node v) {
        // A rectangle of 30 by 40 gives 50, its diagonal, the widest it can reach when turned.
        return Math.hypot(graph.getWidth(v), graph.getHeight(v));
    }

    /** The nodes in the order they go round the circle. */
    protected NodeList circleOrder(final LayoutGraph graph) {
        final NodeList order = new NodeList();
        if (sortEdges) {
            // The pivot is the mean of the current centers; with no nodes the loop body, and its
            // division by N, never runs.
            double x = 0;
            double y = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                x += graph.getCenterX(nc.node()) / graph.N();
                y += graph.getCenterY(nc.node()) / graph.N();
            }
            final PointD c = new PointD(x, y);
            order.addAll(graph.nodes());
            // atan2 returns angles in (-π, π], so the order begins with the node whose direction
            // from the pivot lies nearest -π and runs through growing angle.
            order.sort(Comparator.comparingDouble(v -> Math.atan2(graph.getCenterY((Node) v) - c.y,
                    graph.getCenterX((Node) v) - c.x)));
            return order;
        }
        // Each node of the graph roots a walk, but visit skips nodes already seen, so the nodes of
        // one connected component stay together, in depth-first order.
        final java.util.Set seen = new java.util.HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            visit(nc.node(), seen, order);
        }
        return order;
    }

    /** Adds the node and, depth first, the unseen nodes it reaches. */
    void visit(Node v, java.util.Set seen, NodeList order) {
        // Set.add returns false for a node already seen, which stops the recursion at cycles and
        // keeps each node once in the order.
        if (seen.add(v)) {
            order.add(v);
            for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                visit(nc.node(), seen, order);
            }
        }
    }
}
