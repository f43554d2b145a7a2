/*
 * Tests the series-parallel layouter on small graphs built with nodes() and edges(). The graphs
 * are plain series-parallel graphs, graphs that fail the series-parallel test, graphs passed
 * through the optional stage, grouped graphs and a decomposition tree. assertDrawing checks a
 * finished drawing: every edge end must lie on its node's border and no two nodes may overlap.
 * inside() applies a 1e-6 tolerance, so boxes that only touch do not count as overlapping. The
 * decomposition test stores the tree's entry provider in the entries field, which child() and
 * assertEntry() then read.
 */
package layout.seriesparallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.GraphStructureException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.ConstantDataProvider;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;

public class SeriesParallelLayouter2Test {
    private final GraphBase graph = new GraphBase();

    /**
     * Widths cycle 30, 40, 50 by index so that neighbouring nodes differ in width; every height is
     * 30.
     */
    private Node[] nodes(int n) {
        final Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 30 + 10 * (i % 3), 30);
        }
        return v;
    }

    /**
     * ends lists source and target indices into v in pairs, e.g. 0, 1, 0, 2 gives v0->v1 and
     * v0->v2; the edges come back in that order, so tests can address them as e[i].
     */
    private Edge[] edges(Node[] v, int... ends) {
        final Edge[] e = new Edge[ends.length / 2];
        for (int i = 0; i < ends.length; i += 2) {
            e[i / 2] = graph.createEdge(v[ends[i]], v[ends[i + 1]]);
        }
        return e;
    }

    /** Every edge starts and ends on its nodes' borders and no two nodes overlap. */
    private void assertDrawing(int edgeCount) {
        // Checking the edge count first means the layout kept exactly the edges the test made.
        assertEquals(edgeCount, graph.E());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            assertOnBorder(ec.edge().source(), graph.getSourcePointAbs(ec.edge()));
            assertOnBorder(ec.edge().target(), graph.getTargetPointAbs(ec.edge()));
        }
        for (NodeCursor a = graph.nodes(); a.ok(); a.next()) {
            for (NodeCursor b = graph.nodes(); b.ok(); b.next()) {
                // Each unordered pair is checked twice, once in each order.
                assertTrue(a.node() == b.node() || !inside(graph.getRectangle(a.node()), graph.getRectangle(b.node())));
            }
        }
    }

    private void assertOnBorder(Node v, PointD p) {
        final RectD r = graph.getRectangle(v);
        // The point must lie within the tolerance of the box but not strictly inside it, that is
        // on the border; it is tested as a zero-size box.
        assertTrue(p + " off " + r, p.x >= r.x - 1e-6 && p.x <= r.getMaxX() + 1e-6 && p.y >= r.y - 1e-6
                && p.y <= r.getMaxY() + 1e-6 && !inside(r, new RectD(p.x, p.y, 0, 0)));
    }

    /** Whether the second box, which may be a point or a line, reaches into the inside of the first. */
    private static boolean inside(RectD r, RectD s) {
        // Strict comparisons with a 1e-6 margin mean a shared side or corner does not count. A
        // zero-width line counts only when it crosses the interior, not when it runs along the
        // border.
        return s.x < r.getMaxX() - 1e-6 && r.x + 1e-6 < s.getMaxX() && s.y < r.getMaxY() - 1e-6 && r.y + 1e-6 < s.getMaxY();
    }

    @Test
    public void laysOutSeriesAndParallelParts() {
        // s -> {a, b} -> c -> {d, e -> f} -> t, and s -> t beside it all
        final Node[] v = nodes(8);
        // Indices are 0 s, 1 a, 2 b, 3 c, 4 d, 5 e, 6 f, 7 t; e[9] is the direct s->t edge.
        final Edge[] e = edges(v, 0, 1, 0, 2, 1, 3, 2, 3, 3, 4, 3, 5, 5, 6, 4, 7, 6, 7, 0, 7);
        new SeriesParallelLayouter2().doLayout(graph);
        assertDrawing(10);
        for (int i = 0; i < e.length; i++) {
            // Every edge points down: the source's bottom lies above the target's top.
            assertTrue(graph.getRectangle(e[i].source()).getMaxY() < graph.getRectangle(e[i].target()).y);
        }
        // the parallel branches lie side by side
        assertTrue(graph.getRectangle(v[1]).getMaxX() < graph.getRectangle(v[2]).x);
        assertTrue(graph.getRectangle(v[4]).getMaxX() < graph.getRectangle(v[5]).x);
        assertTrue(graph.getRectangle(v[4]).getMaxX() < graph.getRectangle(v[6]).x);
        // s -> t runs down a lane to the right of everything else
        final List bends = graph.getPointList(e[9]);
        // Exactly two bends at the same x make the s->t edge a vertical lane.
        assertEquals(2, bends.size());
        final double lane = ((PointD) bends.get(0)).x;
        assertEquals(lane, ((PointD) bends.get(1)).x, 1e-6);
        // Nodes 1 to 6 are the inner nodes; only s and t, which the lane connects, are left out.
        for (int i = 1; i < 7; i++) {
            assertTrue(graph.getRectangle(v[i]).getMaxX() < lane);
        }
    }

    @Test
    public void theEdgeComparatorKeepsTheSketchedSideOfADirectEdge() {
        // s -> {a, b} -> t, and s -> t drawn running down to the right past b
        final Node[] v = nodes(4);
        final Edge[] e = edges(v, 0, 1, 0, 2, 1, 3, 2, 3, 0, 3);
        // The sketch puts t at x 300, right of b at x 150, so the s->t edge starts out on b's
        // right; with the comparator on, its lane must stay there.
        graph.setCenter(v[0], 100, 0);
        graph.setCenter(v[1], 50, 100);
        graph.setCenter(v[2], 150, 100);
        graph.setCenter(v[3], 300, 200);
        final SeriesParallelLayouter2 layouter = new SeriesParallelLayouter2();
        layouter.setUseEdgeComparator(true);
        layouter.doLayout(graph);
        final double lane = ((PointD) graph.getPointList(e[4]).get(0)).x;
        assertTrue(graph.getRectangle(v[2]).getMaxX() < lane);
    }

    @Test
    public void refusesAGraphThatIsNotSeriesParallel() {
        final Node[] v = nodes(4);
        // the bridge b -> c joins the two branches of a -> {b, c} -> d
        edges(v, 0, 1, 0, 2, 1, 2, 1, 3, 2, 3);
        // isSeriesParallel is checked on its own, and without the stage the layout must throw.
        assertFalse(SeriesParallelLayouter2.isSeriesParallel(graph));
        try {
            new SeriesParallelLayouter2().doLayout(graph);
            fail();
        } catch (GraphStructureException expected) {
        }
        // Removing the bridge leaves a -> {b, c} -> d, which passes.
        graph.removeEdge(v[1].getEdgeTo(v[2]));
        assertTrue(SeriesParallelLayouter2.isSeriesParallel(graph));
        // Adding d->a closes a cycle, which fails again.
        graph.createEdge(v[3], v[0]);
        assertFalse(SeriesParallelLayouter2.isSeriesParallel(graph));
    }

    @Test
    public void decomposesNestedParallelParts() {
        // s -> a -> {b -> d, c -> d with a -> c twice}, beside s -> d; then d -> t
        final Node[] v = nodes(6);
        // Indices are 0 s, 1 a, 2 b, 3 c, 4 d, 5 t; the pair 1, 3 appears twice, which makes two
        // parallel a->c edges.
        edges(v, 1, 2, 1, 3, 1, 3, 2, 4, 3, 4, 0, 1, 4, 5, 0, 4);
        final GraphBase tree = new GraphBase();
        // The decomposition is written into the separate graph tree, one entry per tree node.
        assertTrue(SeriesParallelTester.test(graph, tree, null));
        entries = tree.getDataProvider(SeriesParallelKeys.DECOMPOSITION_KEY);
        // 15 tree nodes: the 8 edges as leaves plus 7 inner parts (root, s..d, s->a->(a..d), a..d,
        // a->b->d, a->c->d and the doubled a->c).
        assertEquals(15, tree.N());
        Node root = null;
        for (NodeCursor nc = tree.nodes(); nc.ok(); nc.next()) {
            // The root is the only tree node with no incoming edge.
            root = nc.node().inDegree() == 0 ? nc.node() : root;
        }
        // As the assertions expect, type 1 marks a series part, type 2 a parallel part and type 0
        // a single edge.
        assertEntry(root, 1, v[0], v[5]);
        final Node outer = root.firstOutEdge().target();
        assertEntry(outer, 2, v[0], v[4]);
        // The series part through a, found by type among the children of the parallel part s..d.
        final Node viaA = child(outer, 1);
        assertEntry(child(outer, 0), 0, v[0], v[4]);
        assertEntry(viaA.lastOutEdge().target(), 2, v[1], v[4]);
        // The series part a->c->d inside a..d, whose first child is the parallel part holding the
        // doubled a->c.
        final Node viaC = child(viaA.lastOutEdge().target(), 1);
        assertEntry(viaC, 1, v[1], v[4]);
        final Node twice = viaC.firstOutEdge().target();
        assertEntry(twice, 2, v[1], v[3]);
        // Both copies of a->c stay as separate children of that parallel part.
        assertEquals(2, twice.outDegree());
    }

    /**
     * Set by decomposesNestedParallelParts before child() and assertEntry() read it.
     */
    private DataProvider entries;

    /** The child of the tree node whose part has the type, or a single edge for type 0. */
    private Node child(Node n, int type) {
        // Returns the first child with the type, or null if none has it.
        for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
            if (((DecompositionEntry) entries.get(nc.node())).getType() == type) {
                return nc.node();
            }
        }
        return null;
    }

    private void assertEntry(Node n, int type, Node source, Node sink) {
        final DecompositionEntry e = (DecompositionEntry) entries.get(n);
        assertEquals(type, e.getType());
        assertEquals(source, e.getSource());
        assertEquals(sink, e.getSink());
    }

    @Test
    public void stageLaysOutAGraphThatIsNotSeriesParallel() {
        // a bridge b -> c between the branches of a -> {b, c} -> d, then d -> {e, f}, and the cycle f -> a
        final Node[] v = nodes(6);
        // Indices are 0 a to 5 f; e[2] is the bridge b->c and e[7] is f->a.
        final Edge[] e = edges(v, 0, 1, 0, 2, 1, 2, 1, 3, 2, 3, 3, 4, 3, 5, 5, 0);
        final SeriesParallelLayouter2 layouter = new SeriesParallelLayouter2();
        layouter.setStageEnabled(true);
        layouter.doLayout(graph);
        // After the stage the node and edge counts must match the input.
        assertEquals(6, graph.N());
        assertDrawing(8);
        // the bridge is routed around the nodes, from b's border to c's border
        final List path = graph.getPathList(e[2]);
        for (int i = 1; i < path.size(); i++) {
            final PointD p = (PointD) path.get(i - 1);
            final PointD q = (PointD) path.get(i);
            // Each path segment becomes a zero-width or zero-height box, so inside() tells whether
            // it crosses a node's interior.
            final RectD segment = new RectD(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.abs(p.x - q.x), Math.abs(p.y - q.y));
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                assertFalse(inside(graph.getRectangle(nc.node()), segment));
            }
        }
        // the cycle's edge keeps its direction
        assertEquals(v[5], e[7].source());
    }

    @Test
    public void stageLaysOutAGroupedGraphThatIsNotSeriesParallel() {
        // s -> a -> b -> t with a and b in group g, s -> c -> t beside it, and the bridge a -> c
        final Node[] v = nodes(6);
        // Indices are 0 s, 1 a, 2 b, 3 t, 4 c, 5 g; the last pair, 1, 4, is the bridge a->c, and g
        // has no edges.
        edges(v, 0, 1, 1, 2, 2, 3, 0, 4, 4, 3, 1, 4);
        groupAAndB(v);
        final SeriesParallelLayouter2 layouter = new SeriesParallelLayouter2();
        layouter.setStageEnabled(true);
        layouter.doLayout(graph);
        assertEquals(6, graph.N());
        assertEquals(6, graph.E());
        final RectD group = graph.getRectangle(v[5]);
        assertTrue(group.contains(graph.getRectangle(v[1])) && group.contains(graph.getRectangle(v[2])));
    }

    @Test
    public void groupHoldsItsNodesWithItsInsets() {
        // s -> a -> b -> t with a and b in group g, and s -> c -> t beside it
        final Node[] v = nodes(6);
        edges(v, 0, 1, 1, 2, 2, 3, 0, 4, 4, 3);
        groupAAndB(v);
        // Every node gets insets of 15 on each side, and the group must hold its children with
        // that margin.
        graph.addDataProvider(LayoutDataKeys.NODE_INSETS, new ConstantDataProvider(new DoubleInsets(15, 15, 15, 15)));
        final SeriesParallelLayouter2 layouter = new SeriesParallelLayouter2();
        layouter.setComponentLayouterEnabled(false);
        layouter.doLayout(graph);
        final RectD group = graph.getRectangle(v[5]);
        for (int i = 1; i < 3; i++) {
            final RectD r = graph.getRectangle(v[i]);
            // Each child's box grown by 15 on every side, so 30 wider and 30 taller, must still
            // fit in the group.
            assertTrue(group.contains(new RectD(r.x - 15, r.y - 15, r.width + 30, r.height + 30)));
        }
        // s, t and c must stay out of the group's interior.
        for (int i : new int[]{0, 3, 4}) {
            assertFalse(inside(group, graph.getRectangle(v[i])));
        }
    }

    /** Puts a and b (v[1], v[2]) into the group node g (v[5]), with ids for all six nodes. */
    private void groupAAndB(Node[] v) {
        final NodeMap ids = graph.createNodeMap();
        final NodeMap parents = graph.createNodeMap();
        final NodeMap groups = graph.createNodeMap();
        for (int i = 0; i < 6; i++) {
            // The ids are Integers equal to the index, so the parent entries name g by the value
            // 5.
            ids.set(v[i], Integer.valueOf(i));
        }
        parents.set(v[1], Integer.valueOf(5));
        parents.set(v[2], Integer.valueOf(5));
        groups.setBool(v[5], true);
        graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    }
}
