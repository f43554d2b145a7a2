/*
 * Builds the port point collections for one end of an edge: collectEdgeBends copies what the
 * graph's port point provider holds, extendEdgeBends adds the point the end's port constraint
 * demands, and pairEdgeBends fills an empty end with a point that is free on all four sides. The
 * first two may return null. pairEdgeBends needs two non-null collections, so a caller holding a
 * null must replace it with a list first.
 */
package dalrarel.layout.grouping;

import java.util.ArrayList;
import java.util.Collection;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.PortPoint;

/**
 * The port points of edge ends that ContextLayouter hands to the group layouts.
 */
final class GroupEdgeUtil {
    private GroupEdgeUtil() {
    }

    /** A copy of the port points the graph gives the end, or null if it gives none. */
    static Collection collectEdgeBends(LayoutGraph graph, Edge e, boolean source) {
        // The end chooses between the source and target provider; a missing provider and a missing
        // entry both give null.
        final DataProvider dp = graph.getDataProvider(source ? PortPoint.SOURCE_PORT_POINTS_KEY : PortPoint.TARGET_PORT_POINTS_KEY);
        final Collection points = dp != null ? (Collection) dp.get(e) : null;
        return points != null ? new ArrayList(points) : null;
    }

    /**
     * Adds the port point the end's port constraint asks for: for a strong constraint one fixed at
     * the end's current point, for a weak one one anywhere on the constraint's side.
     */
    static Collection extendEdgeBends(LayoutGraph graph, Edge e, Collection points, boolean source) {
        final PortConstraint pc = source ? PortConstraint.forSource(graph, e) : PortConstraint.forTarget(graph, e);
        // && binds tighter than ||, so the end is left alone when it has no constraint or a weak
        // constraint on any side; a strong constraint always adds a point.
        if (pc == null || pc.isAnySide() && !pc.isStrong()) {
            return points;
        }
        // A given collection is changed in place; only a null gets a new list.
        final Collection result = points != null ? points : new ArrayList(1);
        final PointD p = source ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
        result.add(pc.isStrong() ? PortPoint.create(p.x, p.y, pc.getSide()) : PortPoint.createFree(pc.getSideMask(), 0));
        return result;
    }

    /** Gives an end of the edge without port points one on any side, so both ends have some. */
    static void pairEdgeBends(LayoutGraph graph, Edge e, Collection sourcePoints, Collection targetPoints) {
        if (sourcePoints.isEmpty()) {
            sourcePoints.add(PortPoint.createFree(PortConstraint.NORTH | PortConstraint.SOUTH | PortConstraint.EAST | PortConstraint.WEST, 0));
        }
        if (targetPoints.isEmpty()) {
            targetPoints.add(PortPoint.createFree(PortConstraint.NORTH | PortConstraint.SOUTH | PortConstraint.EAST | PortConstraint.WEST, 0));
        }
    }
}
