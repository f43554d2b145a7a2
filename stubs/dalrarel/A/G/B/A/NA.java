package dalrarel.A.G.B.A;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import dalrarel.A.G.PA;
import dalrarel.A.G.RA;
import dalrarel.A.G.D.D;
import dalrarel.A.G.D.K;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the spring embedder. It gives its callback the views of the graph, then spreads
 * the nodes by a plain force model: every two nodes push each other apart, every edge pulls its
 * ends together and all are drawn weakly to their middle, for a fixed number of rounds with a
 * falling step; a last pass pushes apart the boxes that still overlap. A node's inertia (1 keeps
 * it in place) slows it down. Groups are laid out level by level, innermost first: a group's
 * nodes are spread, the group is fitted around them and then moves as one box with all it holds.
 * The nodes of a group that the provider under {@link B#ʥ} marks are not spread: they keep their
 * arrangement and move with their group.
 * With a fixed-bounds handler set, the groups the provider under {@link a#O} marks keep their
 * boxes and hold their nodes inside. Compactor, relaxer and time settings are taken and not used.
 */
public class NA extends PA implements i {
    private double spacing = 40;
    private boolean randomized;
    private __ callback;
    private a fixedBounds;
    private final FA settings = new FA();

    public NA(boolean flag) {
    }

    public void c(boolean alpha) {
    }

    public void b(boolean flag) {
    }

    public void E(__ callback) {
        this.callback = callback;
    }

    public void A(R compactor) {
    }

    public void A(a handler) {
        fixedBounds = handler;
    }

    public void A(o relaxer) {
    }

    public void S(double spacing) {
        this.spacing = spacing;
    }

    public void T(double spacing) {
    }

    public void d(boolean randomized) {
        this.randomized = randomized;
    }

    public FA ĩ() {
        return settings;
    }

    protected boolean canLayoutCore(RA graph) {
        return true;
    }

    protected void doLayoutCore(RA graph) {
        final J views = new J(graph);
        if (callback != null) {
            callback.A(this, views);
        }
        spread(graph, views.inertia, spacing, fixedBounds != null ? graph.getDataProvider(a.O) : null,
                new dalrarel.A.G.D.I(), randomized);
    }

    /**
     * Spreads the nodes (see the class comment); inertia maps nodes to numbers in [0,1], groups
     * are fitted by the bounds provider, and the fixed-bounds provider may be null.
     */
    static void spread(RA graph, Map inertia, double length, DataProvider fixedBounds, D bounds, boolean randomized) {
        final K groups = K.C(graph) ? new K(graph) : null;
        new Level(graph, groups, inertia, length, fixedBounds, bounds, randomized ? new Random() : null).run(null);
        if (groups != null) {
            groups.B();
        }
    }

    /** The force model on the nodes right inside one group, or at the top. */
    private static final class Level {
        private final RA graph;
        private final K groups;
        private final Map inertia;
        private final double length;
        private final DataProvider fixedBounds;
        private final DataProvider contents;
        private final D bounds;
        private final Random random;

        Level(RA graph, K groups, Map inertia, double length, DataProvider fixedBounds, D bounds, Random random) {
            this.graph = graph;
            this.groups = groups;
            this.inertia = inertia;
            this.length = length;
            this.fixedBounds = fixedBounds;
            this.contents = graph.getDataProvider(B.ʥ);
            this.bounds = bounds;
            this.random = random;
        }

        private boolean fixed(Node group) {
            return group != null && fixedBounds != null && fixedBounds.getBool(group);
        }

        private double mobility(Node v) {
            final Object in = inertia.get(v);
            double m = fixed(v) ? 0 : 1 - (in != null ? ((Number) in).doubleValue() : 0);
            if (groups != null && groups.B(v)) {
                for (NodeCursor nc = groups.H(v).nodes(); nc.ok(); nc.next()) {
                    m = Math.min(m, mobility(nc.node()));
                }
            }
            return m;
        }

        void run(Node parent) {
            final Node[] v = (groups != null ? groups.getChildren(parent) : new NodeList(graph.nodes())).toNodeArray();
            final int k = v.length;
            final Map index = new HashMap();
            for (int i = 0; i < k; i++) {
                index.put(v[i], i);
                if (groups != null && groups.B(v[i]) && !groups.getChildren(v[i]).isEmpty()) {
                    if (contents == null || !contents.getBool(v[i])) {
                        run(v[i]);
                    }
                    if (!fixed(v[i])) {
                        final java.awt.geom.Rectangle2D r = bounds.A(graph, v[i], groups.E(v[i]));
                        graph.setSize(v[i], r.getWidth(), r.getHeight());
                        graph.setLocation(v[i], r.getX(), r.getY());
                    }
                    for (NodeCursor nc = groups.H(v[i]).nodes(); nc.ok(); nc.next()) {
                        index.put(nc.node(), i);
                    }
                }
            }
            final double[] x = new double[k];
            final double[] y = new double[k];
            final double[] w = new double[k];
            final double[] h = new double[k];
            final double[] move = new double[k];
            for (int i = 0; i < k; i++) {
                x[i] = graph.getCenterX(v[i]);
                y[i] = graph.getCenterY(v[i]);
                w[i] = graph.getSize(v[i]).width;
                h[i] = graph.getSize(v[i]).height;
                move[i] = mobility(v[i]);
                for (int j = 0; j < i; j++) {
                    if (move[i] > 0 && Math.abs(x[i] - x[j]) < 1e-6 && Math.abs(y[i] - y[j]) < 1e-6) {
                        final double angle = random != null ? random.nextDouble() * 2 * Math.PI : i * 2.4;
                        x[i] += length * Math.sqrt(i) * Math.cos(angle);
                        y[i] += length * Math.sqrt(i) * Math.sin(angle);
                    }
                }
            }
            final java.util.List springs = new java.util.ArrayList();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Object s = index.get(ec.edge().source());
                final Object t = index.get(ec.edge().target());
                if (s != null && t != null && !s.equals(t)) {
                    springs.add(new int[] {(Integer) s, (Integer) t});
                }
            }
            final int rounds = 300;
            for (int r = 0; r < rounds; r++) {
                final double step = length * (1 - (double) r / rounds) + 1;
                final double[] dx = new double[k];
                final double[] dy = new double[k];
                double mx = 0;
                double my = 0;
                for (int i = 0; i < k; i++) {
                    mx += x[i] / k;
                    my += y[i] / k;
                }
                for (int i = 0; i < k; i++) {
                    dx[i] += (mx - x[i]) * 0.05;
                    dy[i] += (my - y[i]) * 0.05;
                    for (int j = i + 1; j < k; j++) {
                        final double ideal = ideal(w, h, i, j);
                        final double ex = x[i] - x[j];
                        final double ey = y[i] - y[j];
                        final double d = Math.max(Math.hypot(ex, ey), 0.01);
                        final double f = ideal * ideal / d / d;
                        dx[i] += ex * f;
                        dy[i] += ey * f;
                        dx[j] -= ex * f;
                        dy[j] -= ey * f;
                    }
                }
                for (Object o : springs) {
                    final int i = ((int[]) o)[0];
                    final int j = ((int[]) o)[1];
                    final double ex = x[i] - x[j];
                    final double ey = y[i] - y[j];
                    final double f = Math.hypot(ex, ey) / ideal(w, h, i, j);
                    dx[i] -= ex * f;
                    dy[i] -= ey * f;
                    dx[j] += ex * f;
                    dy[j] += ey * f;
                }
                for (int i = 0; i < k; i++) {
                    final double d = Math.hypot(dx[i], dy[i]);
                    if (d > 0) {
                        x[i] += dx[i] / d * Math.min(d, step) * move[i];
                        y[i] += dy[i] / d * Math.min(d, step) * move[i];
                    }
                }
                clamp(parent, x, y, w, h, move);
            }
            separate(parent, x, y, w, h, move);
            for (int i = 0; i < k; i++) {
                final double ox = x[i] - graph.getCenterX(v[i]);
                final double oy = y[i] - graph.getCenterY(v[i]);
                if (groups != null && groups.B(v[i])) {
                    EdgeShifter.moveNodes((LayoutGraph) graph, groups.H(v[i]).nodes(), ox, oy);
                }
                graph.setCenter(v[i], x[i], y[i]);
            }
        }

        /** The distance at which two nodes neither push nor pull along an edge. */
        private double ideal(double[] w, double[] h, int i, int j) {
            return length + (Math.max(w[i], h[i]) + Math.max(w[j], h[j])) / 2;
        }

        /** Pushes overlapping boxes apart, the more mobile one the more, along the shorter way. */
        private void separate(Node parent, double[] x, double[] y, double[] w, double[] h, double[] move) {
            final double gap = length / 4;
            boolean moved = true;
            for (int pass = 0; pass < 100 && moved; pass++) {
                moved = false;
                for (int i = 0; i < x.length; i++) {
                    for (int j = i + 1; j < x.length; j++) {
                        final double ox = (w[i] + w[j]) / 2 + gap - Math.abs(x[i] - x[j]);
                        final double oy = (h[i] + h[j]) / 2 + gap - Math.abs(y[i] - y[j]);
                        if (ox <= 1e-9 || oy <= 1e-9 || move[i] + move[j] == 0) {
                            continue;
                        }
                        final double share = move[i] / (move[i] + move[j]);
                        if (ox < oy) {
                            final double sign = x[i] < x[j] || x[i] == x[j] && i < j ? -1 : 1;
                            x[i] += sign * ox * share;
                            x[j] -= sign * ox * (1 - share);
                        } else {
                            final double sign = y[i] < y[j] || y[i] == y[j] && i < j ? -1 : 1;
                            y[i] += sign * oy * share;
                            y[j] -= sign * oy * (1 - share);
                        }
                        moved = true;
                    }
                }
                clamp(parent, x, y, w, h, move);
            }
        }

        /** Keeps the mobile nodes inside their group, if it has fixed bounds. */
        private void clamp(Node parent, double[] x, double[] y, double[] w, double[] h, double[] move) {
            if (!fixed(parent)) {
                return;
            }
            final dalrarel.graph.geom.RectD box = graph.getRectangle(parent);
            for (int i = 0; i < x.length; i++) {
                if (move[i] > 0) {
                    x[i] = Math.max(box.x + w[i] / 2, Math.min(box.getMaxX() - w[i] / 2, x[i]));
                    y[i] = Math.max(box.y + h[i] / 2, Math.min(box.getMaxY() - h[i] / 2, y[i]));
                }
            }
        }
    }
}
