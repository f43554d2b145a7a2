package ralrazo;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.FixupStage;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortAssignment;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.ralrazo.EdgeRouterSettings;

/**
 * STAND-IN for a channel edge router; the routing engine is not written. After its core, if any,
 * it routes each edge in scope with horizontal and vertical segments computed from the two node
 * boxes; the ports stay where they are. An end leaves its node on the side of its first port
 * assignment, else on the border its port lies on, else on the side facing the other node. Two
 * facing sides with a gap between them meet in the middle of the gap; other ends run
 * {@link #DISTANCE} out of their box and meet at one corner. A self-loop runs round the box's
 * corners clockwise from its source side to its target side, by the next side where both ends
 * share a side and a point.
 * The scope is the provider under the settings' scope key, by default {@link #PORT_KEY}. A path
 * finder set with {@link #setLayouter} (a {@link GridLayouter} or an {@link EdgeMapLayouter}, which
 * route the same way) routes in place of this stage. Of the settings only the scope key is read.
 */
public class LayoutKeys extends AbstractLayoutStage {
    /** Key of the provider that marks the edges to route; without it every edge is routed. */
    public static final Object PORT_KEY = "ralrazo.LayoutKeys.PORT_KEY";

    /** How far an end runs out of its box before it turns. */
    public static final double DISTANCE = 10;

    /** Key of the provider that marks the edges a channel edge router routes. */
    public static final Object SCOPE_KEY = "ralrazo.LayoutKeys.SCOPE_KEY";

    private AbstractLayoutStage layouter;
    private EdgeRouterSettings settings = new EdgeRouterSettings();
    private double edgeCrossingCost;

    {
        setScopeKey(PORT_KEY);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
        if (layouter != null) {
            layouter.doLayout(graph);
            return;
        }
        final DataProvider scope = graph.getDataProvider(settings.getScopeKey());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (scope == null || scope.getBool(e)) {
                route(graph, e);
            }
        }
        new FixupStage().doLayout(graph);
    }

    private static void route(LayoutGraph graph, Edge e) {
        final RectD sr = graph.getRectangle(e.source());
        final RectD tr = graph.getRectangle(e.target());
        final PointD s = graph.getSourcePointAbs(e);
        final PointD t = graph.getTargetPointAbs(e);
        final int ss = side(graph, e, PortAssignment.SOURCE_ASSIGNMENT_KEY, sr, s, tr);
        final int ts = side(graph, e, PortAssignment.TARGET_ASSIGNMENT_KEY, tr, t, sr);
        final boolean horizontal = ss == PortConstraint.EAST || ss == PortConstraint.WEST;
        final List bends = new ArrayList();
        if (e.isSelfLoop()) {
            final int in = ss == ts && s.equals(t) ? next(ts) : ts;
            bends.add(out(ss, sr, s));
            for (int side = ss; side != in; side = next(side)) {
                bends.add(corner(sr, side));
            }
            bends.add(out(in, tr, t));
        } else if (ss == PortConstraint.EAST && ts == PortConstraint.WEST && sr.getMaxX() < tr.x
                || ss == PortConstraint.WEST && ts == PortConstraint.EAST && tr.getMaxX() < sr.x) {
            final double x = (Math.max(sr.x, tr.x) + Math.min(sr.getMaxX(), tr.getMaxX())) / 2;
            bends.add(new PointD(x, s.y));
            bends.add(new PointD(x, t.y));
        } else if (ss == PortConstraint.SOUTH && ts == PortConstraint.NORTH && sr.getMaxY() < tr.y
                || ss == PortConstraint.NORTH && ts == PortConstraint.SOUTH && tr.getMaxY() < sr.y) {
            final double y = (Math.max(sr.y, tr.y) + Math.min(sr.getMaxY(), tr.getMaxY())) / 2;
            bends.add(new PointD(s.x, y));
            bends.add(new PointD(t.x, y));
        } else {
            final PointD so = out(ss, sr, s);
            final PointD to = out(ts, tr, t);
            bends.add(so);
            bends.add(horizontal ? new PointD(so.x, to.y) : new PointD(to.x, so.y));
            bends.add(to);
        }
        graph.setPoints(e, bends);
    }

    private static int side(LayoutGraph graph, Edge e, Object key, RectD box, PointD port, RectD other) {
        final DataProvider dp = graph.getDataProvider(key);
        final List assignments = dp != null ? (List) dp.get(e) : null;
        if (assignments != null && !assignments.isEmpty()) {
            final int side = ((PortAssignment) assignments.get(0)).getSide();
            if (side == PortConstraint.NORTH || side == PortConstraint.SOUTH || side == PortConstraint.EAST
                    || side == PortConstraint.WEST) {
                return side;
            }
        }
        if (Math.abs(port.y - box.y) < 1e-6) {
            return PortConstraint.NORTH;
        } else if (Math.abs(port.y - box.getMaxY()) < 1e-6) {
            return PortConstraint.SOUTH;
        } else if (Math.abs(port.x - box.x) < 1e-6) {
            return PortConstraint.WEST;
        } else if (Math.abs(port.x - box.getMaxX()) < 1e-6) {
            return PortConstraint.EAST;
        } else if (other.x >= box.getMaxX()) {
            return PortConstraint.EAST;
        } else if (other.getMaxX() <= box.x) {
            return PortConstraint.WEST;
        }
        return other.y >= box.getMaxY() ? PortConstraint.SOUTH : PortConstraint.NORTH;
    }

    /** The point DISTANCE beyond the box on the side, level with the port. */
    private static PointD out(int side, RectD box, PointD port) {
        if (side == PortConstraint.NORTH) {
            return new PointD(port.x, box.y - DISTANCE);
        } else if (side == PortConstraint.SOUTH) {
            return new PointD(port.x, box.getMaxY() + DISTANCE);
        } else if (side == PortConstraint.WEST) {
            return new PointD(box.x - DISTANCE, port.y);
        }
        return new PointD(box.getMaxX() + DISTANCE, port.y);
    }

    /** The side after the given one, clockwise. */
    private static int next(int side) {
        return side == PortConstraint.NORTH ? PortConstraint.EAST : side == PortConstraint.EAST ? PortConstraint.SOUTH
                : side == PortConstraint.SOUTH ? PortConstraint.WEST : PortConstraint.NORTH;
    }

    /** The corner DISTANCE beyond the box between the side and the next one, clockwise. */
    private static PointD corner(RectD box, int side) {
        final boolean east = side == PortConstraint.NORTH || side == PortConstraint.EAST;
        final boolean south = side == PortConstraint.EAST || side == PortConstraint.SOUTH;
        return new PointD(east ? box.getMaxX() + DISTANCE : box.x - DISTANCE,
                south ? box.getMaxY() + DISTANCE : box.y - DISTANCE);
    }

    public AbstractLayoutStage getLayouter() {
        return layouter;
    }

    public void setLayouter(AbstractLayoutStage layouter) {
        this.layouter = layouter;
    }

    public void setRouterSettings(EdgeRouterSettings settings) {
        this.settings = settings;
    }

    public void setScopeKey(Object key) {
        settings.setScopeKey(key);
    }

    public double getMinimumDistance() {
        return settings.getMinimumDistance();
    }

    public void setMinimumDistance(double distance) {
        settings.setMinimumDistance(distance);
    }

    public boolean isActivateGridRouting() {
        return settings.isActivateGridRouting();
    }

    public void setActivateGridRouting(boolean activate) {
        settings.setActivateGridRouting(activate);
    }

    public double getGridSpacing() {
        return settings.getGridSpacing();
    }

    public void setGridSpacing(double spacing) {
        settings.setGridSpacing(spacing);
    }

    public double getEdgeCrossingCost() {
        return edgeCrossingCost;
    }

    public void setEdgeCrossingCost(double cost) {
        edgeCrossingCost = cost;
    }

    /** STAND-IN for the shortest path finder on a grid: it routes as {@link LayoutKeys} does. */
    public static class GridLayouter extends LayoutKeys {
    }
}
