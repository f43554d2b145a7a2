/*
 * Tests OrganicLayouter on graphs built from one-letter string ids. The node helper stores each
 * node in a map by id and writes its id, parent id and group flag into NodeMaps. grouped()
 * registers those maps under the LayoutDataKeys keys so the layouter sees a hierarchy. The tests
 * check that nodes do not overlap, that linked nodes end up closer than unlinked ones, and that
 * groups enclose their members and keep out other nodes. Further tests cover the fixed-bounds and
 * fixed-contents group modes, subset layouts that move only marked nodes, and side-by-side
 * components.
 */
package layout.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;

public class OrganicLayouterTest {
    private final GraphBase graph = new GraphBase();
    private final Map nodes = new HashMap();
    private final NodeMap ids = graph.createNodeMap();
    private final NodeMap parents = graph.createNodeMap();
    private final NodeMap groupFlags = graph.createNodeMap();

    /**
     * The group flag comes from the id's first letter, so both "g" and "gn" are groups.
     */
    private Node node(String id, String group) {
        final Node v = graph.createNode();
        nodes.put(id, v);
        ids.set(v, id);
        parents.set(v, group);
        groupFlags.setBool(v, id.startsWith("g"));
        return v;
    }

    /**
     * Each pair is two one-character ids, source first, so the nodes linked must have one-letter
     * ids.
     */
    private void edges(String pairs) {
        for (String pair : pairs.split(" ")) {
            graph.createEdge((Node) nodes.get(pair.substring(0, 1)), (Node) nodes.get(pair.substring(1)));
        }
    }

    private void grouped() {
        graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groupFlags);
    }

    private RectD box(String id) {
        return graph.getRectangle((Node) nodes.get(id));
    }

    /**
     * The 1e-6 margin absorbs rounding in the computed boxes.
     */
    private static boolean inside(RectD inner, RectD outer) {
        return inner.x >= outer.x - 1e-6 && inner.y >= outer.y - 1e-6 && inner.getMaxX() <= outer.getMaxX() + 1e-6
                && inner.getMaxY() <= outer.getMaxY() + 1e-6;
    }

    @Test
    public void twoClustersSpreadApartWithTheGroupAroundItsNodes() {
        node("g", null);
        for (String id : "abcd".split("")) {
            node(id, "g");
        }
        for (String id : "efhijk".split("")) {
            node(id, null);
        }
        edges("ab ac bc cd bd de ef eh fh hi fj ij jk");
        // A self-loop on k, whose route is checked apart from the other edges.
        final Edge loop = graph.createEdge((Node) nodes.get("k"), (Node) nodes.get("k"));
        grouped();
        new OrganicLayouter().doLayout(graph);

        double joined = 0;
        double unjoined = 0;
        int joinedCount = 0;
        int unjoinedCount = 0;
        for (NodeCursor uc = graph.nodes(); uc.ok(); uc.next()) {
            for (NodeCursor vc = graph.nodes(); vc.ok(); vc.next()) {
                final Node u = uc.node();
                final Node v = vc.node();
                // Each unordered pair of non-group nodes is checked once, by index order.
                if (u.index() >= v.index() || groupFlags.getBool(u) || groupFlags.getBool(v)) {
                    continue;
                }
                assertFalse(u + " overlaps " + v, graph.getRectangle(u).intersects(graph.getRectangle(v)));
                final double d = graph.getCenter(u).distanceTo(graph.getCenter(v));
                if (u.getEdge(v) != null) {
                    joined += d;
                    joinedCount++;
                } else {
                    unjoined += d;
                    unjoinedCount++;
                }
            }
            // Nodes outside g, that is all but a to d and g itself, must stay clear of g's box.
            if (!"abcdg".contains((String) ids.get(uc.node()))) {
                assertFalse(graph.getRectangle(uc.node()).intersects(box("g")));
            }
        }
        // The mean distance over linked pairs must come out below half the mean over unlinked
        // pairs.
        assertTrue(joined / joinedCount < unjoined / unjoinedCount / 2);
        for (String id : "abcd".split("")) {
            assertTrue(inside(box(id), box("g")));
        }
        // edges run straight between the centers; the self-loop goes round the corner of its node
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (e != loop) {
                assertEquals(graph.getCenter(e.source()), graph.getSourcePointAbs(e));
                assertEquals(0, graph.getLayout(e).pointCount());
            }
        }
        // The loop leaves k's top side and enters its right side. It has 4 bends, and the second
        // bend lies outside k.
        assertEquals(box("k").y, graph.getSourcePointAbs(loop).y, 1e-9);
        assertEquals(box("k").getMaxX(), graph.getTargetPointAbs(loop).x, 1e-9);
        assertEquals(4, graph.getLayout(loop).pointCount());
        assertFalse(box("k").contains(graph.getLayout(loop).getPoint(1)));
    }

    /** A group g in the given mode holding a, b and c at the given spots, and a triangle e, f, h. */
    private void groupOfThree(Object mode, double... xy) {
        node("g", null);
        for (int i = 0; i < 3; i++) {
            graph.setLocation(node("abc".substring(i, i + 1), "g"), xy[2 * i], xy[2 * i + 1]);
        }
        for (String id : "efh".split("")) {
            node(id, null);
        }
        edges("ab bc ce ef fh he");
        grouped();
        final NodeMap modes = graph.createNodeMap();
        modes.set(nodes.get("g"), mode);
        graph.addDataProvider(OrganicLayouter.GROUP_NODE_MODE_DATA_KEY, modes);
    }

    @Test
    public void aFixedBoundsGroupKeepsItsBoxAndHoldsItsNodes() {
        // All three members start on the same spot, (100, 80), so the layout has to separate them
        // within the fixed 300 by 200 box.
        groupOfThree(OrganicLayouter.FIX_BOUNDS_VALUE, 100, 80, 100, 80, 100, 80);
        graph.setLocation((Node) nodes.get("g"), 0, 0);
        graph.setSize((Node) nodes.get("g"), 300, 200);
        new OrganicLayouter().doLayout(graph);

        assertEquals(new RectD(0, 0, 300, 200), box("g"));
        for (String id : "abc".split("")) {
            assertTrue(inside(box(id), box("g")));
            // Each member is checked against a, or against b when it is a itself.
            assertFalse(box(id).intersects(box(id.equals("a") ? "b" : "a")));
        }
        for (String id : "efh".split("")) {
            assertFalse(box(id).intersects(box("g")));
        }
    }

    @Test
    public void aFixedContentsGroupMovesWhole() {
        groupOfThree(OrganicLayouter.FIX_CONTENTS_VALUE, 0, 0, 80, 0, 40, 60);
        new OrganicLayouter().doLayout(graph);

        // a, b and c keep their relative positions: b stays 80 right of a, and c stays 40 right of
        // and 60 below it.
        assertEquals(new PointD(box("a").x + 80, box("a").y), graph.getLocation((Node) nodes.get("b")));
        assertEquals(new PointD(box("a").x + 40, box("a").y + 60), graph.getLocation((Node) nodes.get("c")));
        for (String id : "abcefh".split("")) {
            // A node is inside g exactly when it is a, b or c.
            assertEquals("abc".contains(id), inside(box(id), box("g")));
            for (String other : "efh".split("")) {
                assertTrue(id.equals(other) || !box(id).intersects(box(other)));
            }
        }
    }

    @Test
    public void aGroupBesideAFixedContentsGroupFitsItsNodes() {
        // gn is a group by its "g" prefix and starts at 1000 by 1000. groupOfThree calls
        // grouped(), so i and j are registered as gn's members too.
        graph.setSize(node("gn", null), 1000, 1000);
        node("i", "gn");
        node("j", "gn");
        groupOfThree(OrganicLayouter.FIX_CONTENTS_VALUE, 0, 0, 80, 0, 40, 60);
        edges("ij je");
        new OrganicLayouter().doLayout(graph);

        final RectD contents = new RectD();
        contents.add(box("i"));
        contents.add(box("j"));
        // Each box lies inside the other, so gn ends up exactly as large as the bounding box of i
        // and j.
        assertTrue(inside(box("gn"), contents) && inside(contents, box("gn")));
    }

    /** Lays out nodes a to f in a row 100 apart with b and e in the subset; the others stay. */
    private void subsetRow(String pairs) {
        final NodeMap subset = graph.createNodeMap();
        for (String id : "abcdef".split("")) {
            // The nodes start at x 0, 100, ..., 500, and only b and e are marked for the subset.
            graph.setLocation(node(id, null), 100 * (id.charAt(0) - 'a'), 0);
            subset.setBool(nodes.get(id), "be".contains(id));
        }
        edges(pairs);
        graph.addDataProvider(OrganicLayouter.SUBSET_KEY, subset);
        final OrganicLayouter layouter = new OrganicLayouter();
        layouter.setHasSubsetNodes(true);
        layouter.setNodeGroupMode(OrganicLayouter.NODE_GROUP_MODE_FIX_CONTENTS);
        layouter.doLayout(graph);

        for (String id : "acdf".split("")) {
            // Every node outside the subset keeps its place and its 30 by 30 size.
            assertEquals(new RectD(100 * (id.charAt(0) - 'a'), 0, 30, 30), box(id));
        }
    }

    @Test
    public void onlyTheSubsetNodesMove() {
        subsetRow("ab bc cd de ef fa");
        // Both subset nodes have left their starting spots.
        assertNotEquals(new PointD(100, 0), graph.getLocation((Node) nodes.get("b")));
        assertNotEquals(new PointD(400, 0), graph.getLocation((Node) nodes.get("e")));
        for (String id : "be".split("")) {
            for (String other : "abcdef".split("")) {
                assertTrue(id.equals(other) || !box(id).intersects(box(other)));
            }
        }
    }

    @Test
    public void componentsStandSideBySideInTheirOrder() {
        for (String id : "abcdef".split("")) {
            node(id, null);
        }
        // Two triangles with no group data: a, b, c and d, e, f.
        edges("ab bc ca de ef fd");
        new OrganicLayouter().doLayout(graph);

        final RectD left = new RectD();
        final RectD right = new RectD();
        for (String id : "abcdef".split("")) {
            ("abc".contains(id) ? left : right).add(box(id));
        }
        // The first component stands wholly left of the second, and their tops are level.
        assertTrue(left.getMaxX() < right.x);
        assertEquals(left.y, right.y, 1e-9);
        int i = 0;
        // The node order after the layout is still a to f.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            assertEquals("abcdef".substring(i, ++i), ids.get(nc.node()));
        }
    }

    @Test
    public void fixedNodesKeepTheirPlaceOnSeveralComponents() {
        // Two paths, a to c and d to f. subsetRow's own checks show the fixed nodes stay put when
        // the subset spans two components.
        subsetRow("ab bc de ef");
    }
}
