/*
 * Static helpers that rework edge paths and move groups of nodes in a layout graph. Ports are
 * offsets from the node centers while bends are absolute, so a reset puts a port at the origin,
 * and a move shifts the bends only of edges whose two ends both move. The geometric methods first
 * build the full point list (source end, bends, target end) and then work on it. Several public
 * methods only delegate to another one.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.LineIntersector;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.VectorD;
import dalrarel.graph.base.Node;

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
        // Ports are offsets from the node centers, so the origin puts each end at its center;
        // bends are left as they are.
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
        // The bends are copied last to first into a separate list, because the layout is cleared
        // before they are added back. Example: bends A, B, C become C, B, A.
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
        // Reversal undoes itself, so calling it on a path that was reversed for the layout gives
        // the former path back.
        reverse(l);
    }

    /** Removes the bends of the edge; its ports stay. */
    public static void straighten(LayoutGraph graph, Edge e) {
        graph.getLayout(e).clearPoints();
    }

    public static PointD[] toPoints(List points) {
        return (PointD[]) points.toArray(new PointD[points.size()]);
    }

    /**
     * Gives the edge the master's path moved sideways by the offset: each segment moves along its
     * normal (the direction turned by {@link VectorD#orthogonal}), and each bend to where the moved
     * segments meet. An edge that runs against the master gets the path reversed. With joined ends
     * the edge keeps the master's end points and meets the moved path at the join distance along
     * the end segments, at most the ratio of their length.
     */
    public static void shift(LayoutGraph graph, Edge master, Edge edge, double offset, boolean joinEnds,
            double joinDistance, double joinRatio) {
        // This is the master's full path from source end to target end. It needs at least two
        // points, since the first and the last normal are read below.
        final PointD[] p = toPoints(graph.getPathList(master));
        final int n = p.length;
        final VectorD[] normal = new VectorD[n - 1];
        // Runs from the last segment back, so a zero-length segment can copy the normal already
        // computed for the segment after it. A zero-length last segment gets no shift.
        for (int i = n - 2; i >= 0; i--) {
            final VectorD d = new VectorD(p[i], p[i + 1]);
            // Example: the segment (0,0) to (10,0) with offset 5 has d = (10, 0) and normal (0,
            // -5), so its copy runs along y = -5. A negative offset moves the copy to the other
            // side.
            final double len = d.length();
            // a segment of no length takes the normal of the one after it
            normal[i] = len > 0 ? new VectorD(d.y() / len * offset, -d.x() / len * offset)
                    : i < n - 2 ? normal[i + 1] : new VectorD(0, 0);
        }
        final List path = new ArrayList();
        path.add(VectorD.translate(p[0], normal[0]));
        // Example: master (0,0), (10,0), (10,10) with offset 5 moves the first segment to y = -5
        // and the second segment, with normal (5, 0), to x = 15, so the bend lands at (15, -5).
        for (int i = 1; i < n - 1; i++) {
            final PointD a = VectorD.translate(p[i - 1], normal[i - 1]);
            final PointD b = VectorD.translate(p[i], normal[i - 1]);
            final PointD c = VectorD.translate(p[i], normal[i]);
            final PointD d = VectorD.translate(p[i + 1], normal[i]);
            final PointD x = LineIntersector.intersect(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
            // When no crossing is returned, the bend is taken as moved along the next segment's
            // normal.
            path.add(x != null ? x : c);
        }
        path.add(VectorD.translate(p[n - 1], normal[n - 2]));
        // The join points are inserted after the first point and before the last one, and only
        // then are the ends set back to the master's own ends, so the indexes used here still
        // point at the moved ends.
        if (joinEnds) {
            path.add(1, join(p[0], p[1], normal[0], joinDistance, joinRatio));
            path.add(path.size() - 1, join(p[n - 1], p[n - 2], normal[n - 2], joinDistance, joinRatio));
            path.set(0, p[0]);
            path.set(path.size() - 1, p[n - 1]);
        }
        // Only the sources are compared: an edge whose source differs from the master's is taken
        // to run against it. Reversing it keeps its offset on the same side in the drawing.
        if (edge.source() != master.source()) {
            Collections.reverse(path);
        }
        graph.setPath(edge, new PointPath(path));
    }

    /** The point on the moved end segment where a joined edge meets it. */
    private static PointD join(PointD end, PointD next, VectorD normal, double joinDistance, double joinRatio) {
        final VectorD d = new VectorD(end, next);
        final double len = d.length();
        // Example: end (0,0), next (100,0), join distance 20 and ratio 0.5 give f = min(20, 50) /
        // 100 = 0.2, so with normal (0, -5) the point is (20, -5). A segment of no length gives f
        // = 0, which is the end moved by the normal.
        final double f = len > 0 ? Math.min(joinDistance, joinRatio * len) / len : 0;
        return new PointD(end.x + f * d.x() + normal.x(), end.y + f * d.y() + normal.y());
    }

    /**
     * The part of the edge's path between the two boxes: from where it leaves the source box to
     * where it enters the target box. The ports are read relative to the centers of the boxes
     * given. Empty when the path does not leave the one or does not enter the other.
     */
    public static PointPath computeIntersections(EdgeLayout l, NodeLayout source, NodeLayout target) {
        // The boxes are built from the node layouts passed in, not read from a graph, so a caller
        // may test the path against any boxes.
        final RectD s = new RectD(source.getX(), source.getY(), source.getWidth(), source.getHeight());
        final RectD t = new RectD(target.getX(), target.getY(), target.getWidth(), target.getHeight());
        final List p = new ArrayList();
        p.add(new PointD(s.getCenterX() + l.getSourcePoint().x, s.getCenterY() + l.getSourcePoint().y));
        for (int k = 0; k < l.pointCount(); k++) {
            p.add(l.getPoint(k));
        }
        p.add(new PointD(t.getCenterX() + l.getTargetPoint().x, t.getCenterY() + l.getTargetPoint().y));
        // i stops at the last point whose successor lies outside the source box, which skips the
        // bends inside it. The source end itself is not tested.
        int i = 0;
        while (i < p.size() - 1 && s.contains((PointD) p.get(i + 1))) {
            i++;
        }
        // The same from the target end: j stops at the first point whose predecessor lies outside
        // the target box.
        int j = p.size() - 1;
        while (j > 0 && t.contains((PointD) p.get(j - 1))) {
            j--;
        }
        final List part = new ArrayList();
        // This fails, for example, when every point after the first lies in the source box; the
        // result is then empty.
        if (i < j) {
            part.add(leave((PointD) p.get(i), (PointD) p.get(i + 1), s));
            part.addAll(p.subList(i + 1, j));
            part.add(leave((PointD) p.get(j), (PointD) p.get(j - 1), t));
        }
        return new PointPath(part);
    }

    /** Where the way from a to b leaves the box; a itself when it lies outside. */
    private static PointD leave(PointD a, PointD b, RectD r) {
        // f starts at 1 for a point inside the box and is cut down to the first side crossed. For
        // a point outside, it starts at 0, so a is returned. Example: box (0,0,10,10), a (5,5), b
        // (20,5) give f = min(1, 5/15) = 1/3, which is the point (10,5).
        double f = r.contains(a) ? 1 : 0;
        if (b.x > r.getMaxX()) {
            f = Math.min(f, (r.getMaxX() - a.x) / (b.x - a.x));
        } else if (b.x < r.x) {
            f = Math.min(f, (r.x - a.x) / (b.x - a.x));
        }
        if (b.y > r.getMaxY()) {
            f = Math.min(f, (r.getMaxY() - a.y) / (b.y - a.y));
        } else if (b.y < r.y) {
            f = Math.min(f, (r.y - a.y) / (b.y - a.y));
        }
        return new PointD(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y));
    }

    /** The box holding the given nodes. */
    public static java.awt.geom.Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes) {
        final RectD box = new RectD();
        // The cursor is not reset, so reading starts wherever it stands and leaves it at its end.
        for (; nodes.ok(); nodes.next()) {
            box.add(graph.getRectangle(nodes.node()));
        }
        return new java.awt.geom.Rectangle2D.Double(box.x, box.y, box.width, box.height);
    }

    /** The box holding the nodes of the cursor; empty at the origin for none. */
    public static Rectangle2D getBounds(LayoutGraph graph, NodeCursor nodes) {
        // Starting from null takes the first node's box as it is, so the origin is not pulled into
        // the result.
        Rectangle2D box = null;
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            final NodeLayout l = graph.getLayout(nodes.node());
            final Rectangle2D r = new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
            if (box == null) {
                box = r;
            } else {
                box.add(r);
            }
        }
        return box != null ? box : new Rectangle2D.Double();
    }

    /** Moves the nodes of the cursor, with the bends of the edges between them. */
    public static void moveBy(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        final Set moved = new HashSet();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            moved.add(nodes.node());
            graph.setLocation(nodes.node(), graph.getX(nodes.node()) + dx, graph.getY(nodes.node()) + dy);
        }
        // This second pass runs after every node has moved, so the check sees the whole set
        // whatever the cursor order. Only out-edges are walked, so each edge between two moved
        // nodes, self-loops included, moves once.
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            for (EdgeCursor ec = nodes.node().outEdges(); ec.ok(); ec.next()) {
                if (moved.contains(ec.edge().target())) {
                    moveBends(graph.getLayout(ec.edge()), dx, dy);
                }
            }
        }
    }

    /**
     * Lets an edge whose ends were left off its nodes run straight: each end off its node goes back
     * to the node's center, an end on its node stays.
     */
    public static void shift(LayoutGraph graph, Edge e) {
        final EdgeLayout l = graph.getLayout(e);
        l.clearPoints();
        // An end counts as on its node when the node's rectangle holds its absolute position, and
        // such a port is kept.
        if (!graph.getRectangle(e.source()).contains(graph.getSourcePointAbs(e))) {
            l.setSourcePoint(PointD.ORIGIN);
        }
        if (!graph.getRectangle(e.target()).contains(graph.getTargetPointAbs(e))) {
            l.setTargetPoint(PointD.ORIGIN);
        }
    }

    /**
     * Ports are relative to the node centers and already follow their nodes, so only the absolute
     * bends are shifted.
     */
    static void moveBends(EdgeLayout l, double dx, double dy) {
        for (int i = 0; i < l.pointCount(); i++) {
            l.setPoint(i, l.getPoint(i).x + dx, l.getPoint(i).y + dy);
        }
    }

    /**
     * The path of the edge with each end moved along its end segment by the distance, away from
     * its node, but not past the other point of that segment.
     */
    public static PointPath shiftEdge(EdgeLayout l, NodeLayout source, NodeLayout target, double distance) {
        final PointD[] p = new PointD[l.pointCount() + 2];
        p[0] = new PointD(source.getX() + source.getWidth() / 2 + l.getSourcePoint().x,
                source.getY() + source.getHeight() / 2 + l.getSourcePoint().y);
        for (int i = 0; i < l.pointCount(); i++) {
            p[i + 1] = l.getPoint(i);
        }
        p[p.length - 1] = new PointD(target.getX() + target.getWidth() / 2 + l.getTargetPoint().x,
                target.getY() + target.getHeight() / 2 + l.getTargetPoint().y);
        // The new first point is kept aside. With no bends, p[p.length - 2] is p[0], so p[0] must
        // still hold the source end while the target end is moved.
        final PointD first = towards(p[0], p[1], distance);
        p[p.length - 1] = towards(p[p.length - 1], p[p.length - 2], distance);
        p[0] = first;
        return new PointPath(p);
    }

    private static PointD towards(PointD from, PointD to, double distance) {
        final double length = from.distanceTo(to);
        // Example: from (0,0) to (3,4) the length is 5. Distance 2 gives f = 0.4 and the point
        // (1.2, 1.6); distance 7 gives f = 1 and stops at the other point.
        final double f = length <= distance ? 1 : distance / length;
        return new PointD(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f);
    }

    /** Moves the nodes, and the bends of the edges between them, by the offsets. */
    public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        final java.util.Set moved = new java.util.HashSet();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            final Node v = nodes.node();
            moved.add(v);
            graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
        }
        // Unlike moveBy, this scans every edge of the graph and moves the bends of those with both
        // ends in the moved set.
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

    /** Lets the edge run straight from center to center: see {@link #resetPath}. */
    public static void alignVertically(LayoutGraph graph, Edge e) {
        resetPath(graph, e);
    }

    /** Removes the bends of every edge and, unless the ports are kept, moves the ports to the centers. */
    public static void normalize(LayoutGraph graph, boolean keepPorts) {
        resetBends(graph);
        if (!keepPorts) {
            resetPorts(graph);
        }
    }

    /**
     * The box holding the nodes, and the paths of the edges, of the cursors; the flags are not
     * read. Empty at the origin for none.
     */
    public static Rectangle2D computeBounds(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean a,
            boolean b, boolean c) {
        // With no nodes this starts as a 0 by 0 box at the origin, and Rectangle2D.add keeps that
        // point, so the result then also covers the origin.
        final Rectangle2D box = getBounds(graph, nodes);
        for (edges.toFirst(); edges.ok(); edges.next()) {
            for (Object o : graph.getPathList(edges.edge())) {
                box.add(((PointD) o).x, ((PointD) o).y);
            }
        }
        return box;
    }

    public static void shiftEdge(LayoutGraph graph, Edge e) {
        shift(graph, e);
    }

    public static void shift(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        moveBy(graph, nodes, dx, dy);
    }

    /**
     * The box holding the nodes of the first cursor, with their labels if asked, and the edges of
     * the second: their labels and their paths, each if asked.
     */
    public static Rectangle2D bounds(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean nodeLabels,
            boolean edgeLabels, boolean paths) {
        final RectD r = new RectD();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            r.add(graph.getRectangle(nodes.node()));
            // The flag sits in the loop condition, so with it off no labels are read.
            for (int i = 0; nodeLabels && i < graph.getLabelLayout(nodes.node()).length; i++) {
                r.add(graph.getLabelLayout(nodes.node())[i].getOrientedBox().getBoundingBox());
            }
        }
        for (edges.toFirst(); edges.ok(); edges.next()) {
            for (int i = 0; edgeLabels && i < graph.getLabelLayout(edges.edge()).length; i++) {
                r.add(graph.getLabelLayout(edges.edge())[i].getOrientedBox().getBoundingBox());
            }
            for (Object p : paths ? graph.getPathList(edges.edge()) : java.util.Collections.emptyList()) {
                r.add((PointD) p);
            }
        }
        return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
    }
}
