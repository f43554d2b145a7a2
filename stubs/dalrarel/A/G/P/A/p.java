// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

import dalrarel.A.G.RA;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortConstraint;
import ralrazo.OrthogonalEdgeRouter;

/**
 * Stand-in for the router engine. It routes every edge but those the router leaves alone on a
 * grid: the lines through the node centers and at the router's node distance around the nodes.
 * A route is a chain of straight segments, each on one grid line and at right angles to the last;
 * it leaves its source and meets its target on a side their port constraints allow, passes
 * through no node, and is the cheapest by length, four node distances a bend and the extra cost
 * B(L) (not below 0) of each segment layout; its first and last segments are at least as long as the edge's
 * descriptor asks. Besides new segments, a route may follow a segment layout that A(List) names,
 * from its start along its line, over part of its stretch or beyond it; what the route leaves of
 * it is the stretch and the part it covers together. The edges with one source and one source
 * group id are routed in one context, every other edge in a context of its own. The hooks run in
 * this order: A(D) once set up; for each context C(AA), then for each of its edges D(AA), the
 * search with A(List) and B(L), and A(AA), then E(AA); C() once the paths are written. Before
 * that, the segments are laid out: segment layouts that overlap on one line are moved apart by the
 * edge distance, and the routes that hold the same segment layout run together on it.
 */
public class p {
    /** Directions east, west, south, north, and the side of a node that a move in each leaves. */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DY = {0, 0, 1, -1};
    private static final int[] SIDES = {PortConstraint.EAST, PortConstraint.WEST, PortConstraint.SOUTH, PortConstraint.NORTH};

    private D state;
    private AA context;
    private double[] xs;
    private double[] ys;
    private List boxes;
    private final HashMap cells = new HashMap();
    private double[] dist;
    private int[] prev;
    private L[] runs;
    private U[] covers;
    private PriorityQueue queue;

    /** Routes the edges of the graph with the router's settings. */
    public void route(RA graph, dalrarel.A.G.P.D router) {
        A(new D(graph, router));
        DataProvider ids = graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        EdgeList edges = new EdgeList();
        LinkedHashMap contexts = new LinkedHashMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (!router.C(e, graph)) {
                edges.add(e);
                Object id = ids == null ? null : ids.get(e);
                Object key = id == null ? e : Arrays.asList(e.source(), id);
                if (!contexts.containsKey(key)) {
                    contexts.put(key, new EdgeList());
                }
                ((EdgeList) contexts.get(key)).add(e);
            }
        }
        grid((LayoutGraph) graph, router.і().C());
        Routes all = new Routes();
        for (Iterator it = contexts.values().iterator(); it.hasNext();) {
            AA ctx = new AA(state, (EdgeList) it.next(), all);
            C(ctx);
            for (EdgeCursor ec = ctx.edges.edges(); ec.ok(); ec.next()) {
                ctx.current = ec.edge();
                D(ctx);
                List candidates = new ArrayList();
                A(candidates);
                search(ctx, candidates);
                A(ctx);
            }
            E(ctx);
        }
        layOut((LayoutGraph) graph, all, edges, router.і().D());
        C();
    }

    /** Setup: keeps the state. */
    protected void A(D state) {
        this.state = state;
    }

    /** Teardown. */
    protected void C() {
        state = null;
        context = null;
    }

    /** Called once for each context before its edges are routed. */
    protected void C(AA context) {
        this.context = context;
    }

    /** Called before the current edge of the context is routed. */
    protected void D(AA context) {
    }

    /** The extra cost of a segment layout in the current search. */
    protected double B(L layout) {
        return 0;
    }

    /** Adds the segment layouts the current search may follow. */
    protected void A(List candidates) {
    }

    /** Called once the current edge of the context is routed. */
    protected void A(AA context) {
    }

    /** Called when all edges of the context are routed, before their segments are laid out. */
    protected void E(AA context) {
    }

    /** The state of the current run. */
    protected D A() {
        return state;
    }

    /** The current context. */
    protected AA B() {
        return context;
    }

    private void grid(LayoutGraph graph, double space) {
        TreeSet x = new TreeSet();
        TreeSet y = new TreeSet();
        boxes = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            RectD r = graph.getRectangle(nc.node());
            boxes.add(r);
            x.addAll(Arrays.asList(r.x - space, r.getCenterX(), r.getMaxX() + space));
            y.addAll(Arrays.asList(r.y - space, r.getCenterY(), r.getMaxY() + space));
        }
        xs = OrthogonalEdgeRouter.toArray(x);
        ys = OrthogonalEdgeRouter.toArray(y);
    }

    private void search(AA ctx, List candidates) {
        LayoutGraph graph = (LayoutGraph) state.B();
        Edge e = (Edge) ctx.D();
        v descriptor = ctx.J();
        RectD source = graph.getRectangle(e.source());
        RectD target = graph.getRectangle(e.target());
        int n = xs.length * ys.length * 4;
        dist = new double[n + 1];
        prev = new int[n + 1];
        runs = new L[n + 1];
        covers = new U[n + 1];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        queue = new PriorityQueue((a, b) -> Double.compare(((double[]) a)[0], ((double[]) b)[0]));
        int sides = sides(PortConstraint.forSource(graph, e));
        int targetSides = sides(PortConstraint.forTarget(graph, e));
        for (int d = 0; d < 4; d++) {
            if ((sides & SIDES[d]) == 0) {
                continue;
            }
            boolean vertical = DY[d] != 0;
            double[] across = vertical ? xs : ys;
            for (int k = 0; k < across.length; k++) {
                double lo = vertical ? source.x : source.y;
                double hi = vertical ? source.getMaxX() : source.getMaxY();
                if (across[k] > lo && across[k] < hi) {
                    double side = d == 0 ? source.getMaxX() : d == 1 ? source.x : d == 2 ? source.getMaxY() : source.y;
                    walk(ctx, candidates, vertical ? across[k] : side, vertical ? side : across[k], d, -1, 0, descriptor, target, targetSides);
                }
            }
        }
        double bend = 4 * state.C().і().C();
        while (!queue.isEmpty()) {
            double[] top = (double[]) queue.poll();
            int at = (int) top[1];
            if (at == n) {
                break;
            }
            if (top[0] > dist[at]) {
                continue;
            }
            int point = at / 4;
            for (int d = 0; d < 4; d++) {
                if (d / 2 != at % 4 / 2) {
                    walk(ctx, candidates, xs[point % xs.length], ys[point / xs.length], d, at, dist[at] + bend, descriptor, target, targetSides);
                }
            }
        }
        if (dist[n] < Double.POSITIVE_INFINITY) {
            keep(ctx, e, n);
        }
    }

    private static int sides(PortConstraint constraint) {
        return constraint == null ? 15 : constraint.getSideMask();
    }

    /**
     * Tries the segments from the point in direction d: new ones to each grid point before the
     * first node in the way, the candidates that start there in that direction as far as they
     * reach, and a last segment onto the target if it is the node in the way.
     */
    private void walk(AA ctx, List candidates, double px, double py, int d, int from, double cost, v descriptor,
            RectD target, int targetSides) {
        boolean first = from == -1;
        boolean vertical = DY[d] != 0;
        int sign = DX[d] + DY[d];
        double line = vertical ? px : py;
        double start = vertical ? py : px;
        M cell = cell(vertical, line);
        Object end = first ? ((Edge) ctx.D()).source() : null;
        List follow = new ArrayList();
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            L c = (L) it.next();
            U u = c.F();
            if (c.A() == cell && u.x1 == px && u.y1 == py && sign * (vertical ? u.y2 - u.y1 : u.x2 - u.x1) > 0) {
                follow.add(c);
            }
        }
        double[] along = vertical ? ys : xs;
        int n = xs.length * ys.length * 4;
        int fixed = Arrays.binarySearch(vertical ? xs : ys, line);
        double last = start;
        int k = Arrays.binarySearch(along, start);
        for (k = k >= 0 ? k + sign : sign > 0 ? -k - 1 : -k - 2; k >= 0 && k < along.length; k += sign) {
            double next = along[k];
            double lo = Math.min(last, next);
            double hi = Math.max(last, next);
            RectD step = vertical ? new RectD(line, lo, 0, hi - lo) : new RectD(lo, line, hi - lo, 0);
            if (crosses(target, step)) {
                double border = vertical ? (sign > 0 ? target.y : target.getMaxY()) : (sign > 0 ? target.x : target.getMaxX());
                double length = Math.abs(border - start);
                if ((targetSides & SIDES[d ^ 1]) != 0 && length >= descriptor.G() && (!first || length >= descriptor.E())) {
                    U u = vertical ? new U(px, py, px, border) : new U(px, py, border, py);
                    L l = new L(cell, u, first ? end : ((Edge) ctx.D()).target());
                    relax(n, cost + length + B(l), from, l, u);
                }
                return;
            }
            if (OrthogonalEdgeRouter.crossesNode(cell.crossed, step.x, step.y, step.getMaxX(), step.getMaxY())) {
                return;
            }
            last = next;
            double length = Math.abs(next - start);
            if (first && length < descriptor.E()) {
                continue;
            }
            int to = ((vertical ? k * xs.length + fixed : fixed * xs.length + k)) * 4 + d;
            if (cost + length >= dist[to]) {
                continue;
            }
            U u = vertical ? new U(px, py, px, next) : new U(px, py, next, py);
            L l = new L(cell, u, end);
            relax(to, cost + length + B(l), from, l, u);
            for (Iterator it = follow.iterator(); it.hasNext();) {
                L c = (L) it.next();
                U reach = sign * ((vertical ? c.F().y2 : c.F().x2) - next) >= 0 ? c.F() : u;
                relax(to, cost + length + B(c), from, c, reach);
            }
        }
    }

    private static boolean crosses(RectD box, RectD step) {
        return OrthogonalEdgeRouter.crossesNode(Arrays.asList(box), step.x, step.y, step.getMaxX(), step.getMaxY());
    }

    private void relax(int to, double cost, int from, L layout, U covered) {
        if (cost < dist[to]) {
            dist[to] = cost;
            prev[to] = from;
            runs[to] = layout;
            covers[to] = covered;
            queue.add(new double[] {cost, to});
        }
    }

    /** Keeps the route that ends in the state: its segment list, what it covers, its ends on the cells. */
    private void keep(AA ctx, Edge e, int at) {
        CA segments = new CA();
        EA route = new EA(e, segments);
        for (; at != -1; at = prev[at]) {
            segments.A().add(0, runs[at]);
            route.covered.put(runs[at], new QA(covers[at]));
        }
        for (int k = 1; k < segments.D(); k++) {
            segments.A(k).A(segments.A(k - 1));
        }
        list(segments.A(0).A(), G.H).add(e.source());
        list(segments.A(segments.D() - 1).A(), G.I).add(e.target());
        ctx.I().add(route);
        ctx.L().add(route);
    }

    /** The cell of a grid line. */
    private M cell(boolean vertical, double coordinate) {
        List key = Arrays.asList(Boolean.valueOf(vertical), Double.valueOf(coordinate));
        if (!cells.containsKey(key)) {
            M cell = new M(vertical, coordinate);
            for (Iterator it = boxes.iterator(); it.hasNext();) {
                RectD r = (RectD) it.next();
                if (vertical ? r.x < coordinate && coordinate < r.getMaxX() : r.y < coordinate && coordinate < r.getMaxY()) {
                    cell.crossed.add(r);
                }
            }
            cells.put(key, cell);
        }
        return (M) cells.get(key);
    }

    private static List list(M cell, Object key) {
        List list = (List) cell.A(key);
        if (list == null) {
            list = new ArrayList();
            cell.values.put(key, list);
        }
        return list;
    }

    /**
     * Gives each segment layout a track on its line, the first not taken by an overlapping one on
     * which it crosses no node and its ends stay on their sides, else track 0; and writes each
     * route's path. Tracks 0, 1, 2, 3... lie 0, +1, -1, +2... edge distances off the line.
     */
    private void layOut(LayoutGraph graph, Routes routes, EdgeList edges, double distance) {
        IdentityHashMap extent = new IdentityHashMap();
        IdentityHashMap ends = new IdentityHashMap();
        HashMap byCell = new HashMap();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            CA segments = routes.A(ec.edge());
            List points = segments == null ? null : points(graph, ec.edge(), segments);
            for (int k = 0; points != null && k < segments.D(); k++) {
                L l = segments.A(k);
                PointD a = (PointD) points.get(k);
                PointD b = (PointD) points.get(k + 1);
                double lo = l.A().vertical ? Math.min(a.y, b.y) : Math.min(a.x, b.x);
                double hi = l.A().vertical ? Math.max(a.y, b.y) : Math.max(a.x, b.x);
                double[] span = (double[]) extent.get(l);
                if (span == null) {
                    extent.put(l, new double[] {lo, hi});
                    ends.put(l, new ArrayList());
                    List on = (List) byCell.get(l.A());
                    if (on == null) {
                        byCell.put(l.A(), on = new ArrayList());
                    }
                    on.add(l);
                } else {
                    span[0] = Math.min(span[0], lo);
                    span[1] = Math.max(span[1], hi);
                }
                if (k == 0) {
                    ((List) ends.get(l)).add(graph.getRectangle(ec.edge().source()));
                }
                if (k == segments.D() - 1) {
                    ((List) ends.get(l)).add(graph.getRectangle(ec.edge().target()));
                }
            }
        }
        for (Iterator it = byCell.values().iterator(); it.hasNext();) {
            List on = (List) it.next();
            on.sort((a, b) -> Double.compare(((double[]) extent.get(a))[0], ((double[]) extent.get(b))[0]));
            HashMap tracks = new HashMap();
            for (int k = 0; k < on.size(); k++) {
                L l = (L) on.get(k);
                double[] span = (double[]) extent.get(l);
                int chosen = 0;
                for (int track = 0; track <= 2 * k + 1; track++) {
                    boolean free = fits(l, l.A().coordinate + offset(track, distance), span, (List) ends.get(l));
                    for (int j = 0; free && j < k; j++) {
                        double[] other = (double[]) extent.get(on.get(j));
                        free = !(other[0] < span[1] && span[0] < other[1] && ((Integer) tracks.get(on.get(j))).intValue() == track);
                    }
                    if (free) {
                        chosen = track;
                        break;
                    }
                }
                tracks.put(l, Integer.valueOf(chosen));
                l.A(offset(chosen, distance));
            }
        }
        // the tracks of the neighbours move a segment's ends: where a segment then crosses a node
        // or misses its port side, it and its neighbours go back to track 0, till none does
        for (boolean changed = true; changed;) {
            changed = false;
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                CA segments = routes.A(ec.edge());
                List points = segments == null ? null : points(graph, ec.edge(), segments);
                for (int k = 0; points != null && k < segments.D(); k++) {
                    PointD a = (PointD) points.get(k);
                    PointD b = (PointD) points.get(k + 1);
                    boolean bad = OrthogonalEdgeRouter.crossesNode(boxes, a.x, a.y, b.x, b.y)
                            || k == 0 && !onSide(graph.getRectangle(ec.edge().source()), a)
                            || k == segments.D() - 1 && !onSide(graph.getRectangle(ec.edge().target()), b);
                    for (int j = Math.max(0, k - 1); bad && j <= k + 1 && j < segments.D(); j++) {
                        changed |= segments.A(j).offset() != 0;
                        segments.A(j).A(0.0);
                    }
                }
            }
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            CA segments = routes.A(ec.edge());
            if (segments != null) {
                graph.setPath(ec.edge(), points(graph, ec.edge(), segments));
            }
        }
    }

    /** Whether the point on a side line of the box lies inside the side. */
    private static boolean onSide(RectD box, PointD p) {
        return p.x > box.x && p.x < box.getMaxX() || p.y > box.y && p.y < box.getMaxY();
    }

    private static double offset(int track, double distance) {
        return (track + 1) / 2 * (track % 2 == 1 ? distance : -distance);
    }

    /** Whether the segment on the line at c over the span crosses no node and meets the boxes at its ends inside their sides. */
    private boolean fits(L l, double c, double[] span, List ends) {
        boolean vertical = l.A().vertical;
        boolean fits = !(vertical ? OrthogonalEdgeRouter.crossesNode(boxes, c, span[0], c, span[1])
                : OrthogonalEdgeRouter.crossesNode(boxes, span[0], c, span[1], c));
        for (Iterator it = ends.iterator(); fits && it.hasNext();) {
            RectD box = (RectD) it.next();
            fits = onSide(box, vertical ? new PointD(c, box.y) : new PointD(box.x, c));
        }
        return fits;
    }

    /**
     * The points of a route with the segments at their offsets: the port on the source, where each
     * two segments meet, the port on the target.
     */
    private static List points(LayoutGraph graph, Edge e, CA segments) {
        List points = new ArrayList();
        for (int k = 0; k + 1 < segments.D(); k++) {
            L a = segments.A(k);
            L b = segments.A(k + 1);
            double ca = a.A().coordinate + a.offset();
            double cb = b.A().coordinate + b.offset();
            points.add(a.A().vertical ? new PointD(ca, cb) : new PointD(cb, ca));
        }
        RectD source = graph.getRectangle(e.source());
        RectD target = graph.getRectangle(e.target());
        points.add(0, port(source, segments.A(0), points.isEmpty() ? target.getCenter() : (PointD) points.get(0)));
        points.add(port(target, segments.A(segments.D() - 1), (PointD) points.get(points.size() - 1)));
        return points;
    }

    /** Where the segment's line, at its offset, meets the side of the box that faces the point. */
    private static PointD port(RectD box, L segment, PointD toward) {
        double c = segment.A().coordinate + segment.offset();
        if (segment.A().vertical) {
            return new PointD(c, toward.y >= box.getCenterY() ? box.getMaxY() : box.y);
        }
        return new PointD(toward.x >= box.getCenterX() ? box.getMaxX() : box.x, c);
    }
}
