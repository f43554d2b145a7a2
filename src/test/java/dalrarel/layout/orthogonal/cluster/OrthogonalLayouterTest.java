/*
 * Builds small graphs with one group node g, runs OrthogonalLayouter on them and checks the drawn
 * result. The checks are that edge segments are horizontal or vertical, that node sizes are kept,
 * that the group box holds exactly its members, that group-to-member edges keep their ends, and
 * that edge maps made during a run are disposed. Each test first calls graph to fill the shared
 * graph and its three node maps, then lays it out, then reads boxes and paths back through node,
 * box and assertOrthogonal.
 */
package dalrarel.layout.orthogonal.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import dalrarel.A.G.O_2;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;

public class OrthogonalLayouterTest {
    private int openEdgeMaps;
    /**
     * Counts live edge maps: create adds one and dispose takes one away, so a run that disposes
     * what it made leaves the count at 0. The node maps made below are not counted.
     */
    private final GraphBase graph = new GraphBase() {
        public EdgeMap createEdgeMap() {
            openEdgeMaps++;
            return super.createEdgeMap();
        }

        public void disposeEdgeMap(EdgeMap map) {
            openEdgeMaps--;
            super.disposeEdgeMap(map);
        }
    };
    private final Map nodes = new HashMap();
    private final NodeMap ids = graph.createNodeMap();
    private final NodeMap parents = graph.createNodeMap();
    private final NodeMap groupFlags = graph.createNodeMap();

    /** Nodes named by one letter each, in the group g where the letter is upper case; g is the group. */
    private void graph(String names, String edges) {
        // The prefix puts the group g first, so it gets index 0; splitting on the empty string
        // yields one string per letter, so "ABc" gives g, A, B, c.
        for (String id : ("g" + names).split("")) {
            final Node v = graph.createNode();
            nodes.put(id.toLowerCase(), v);
            ids.set(v, id.toLowerCase());
            // A letter is a member when it equals its upper case form; "g" does not, so the group
            // itself has no parent.
            parents.set(v, id.equals(id.toUpperCase()) ? "g" : null);
            groupFlags.setBool(v, id.equals("g"));
            // Widths cycle by index as 20, 30, 40, with height 30: in "ABc", g is 20, a is 30, b
            // is 40 and c is 20 again.
            graph.setSize(v, 20 + 10 * (v.index() % 3), 30);
        }
        for (String pair : edges.split(" ")) {
            // Each pair is two one-letter ids, source then target; a pair with g links the group
            // node itself.
            graph.createEdge(node(pair.substring(0, 1)), node(pair.substring(1)));
        }
        graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groupFlags);
    }

    private Node node(String id) {
        return (Node) nodes.get(id);
    }

    private RectD box(String id) {
        return graph.getRectangle(node(id));
    }

    private void assertOrthogonal(Edge e) {
        final List path = graph.getPathList(e);
        for (int i = 1; i < path.size(); i++) {
            final PointD p = (PointD) path.get(i - 1);
            final PointD q = (PointD) path.get(i);
            // A segment passes when its two points share x or share y; a path with one point has
            // no segment to check.
            assertTrue(e + " " + path, p.x == q.x || p.y == q.y);
        }
    }

    @Test
    public void eightNodesWithAGroupOfThreeAreDrawnOrthogonally() {
        graph("ABCdefhi", "ab bc cd ae df ef fh hi id");
        new OrthogonalLayouter().doLayout(graph);

        assertEquals(9, graph.nodeCount());
        assertEquals(9, graph.edgeCount());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            assertOrthogonal(ec.edge());
        }
        final String names = "abcdefhi";
        for (int i = 0; i < names.length(); i++) {
            final String u = names.substring(i, i + 1);
            assertEquals(20 + 10 * (node(u).index() % 3), box(u).width, 0);
            // Only a, b and c are members, so the group box must contain them and must not even
            // touch the others.
            assertEquals("abc".contains(u), box("g").contains(box(u)));
            assertEquals("abc".contains(u), box("g").intersects(box(u)));
            for (int j = i + 1; j < names.length(); j++) {
                // Each pair is taken once, with i < j, so no two of the eight non-group boxes may
                // overlap.
                assertFalse(u + names.charAt(j), box(u).intersects(box(names.substring(j, j + 1))));
            }
        }
    }

    @Test
    public void anEdgeBetweenAGroupAndItsNodeComesBackWhole() {
        graph("ABc", "gb ag");
        // The edges are held before the run, so the asserts can show the same objects remain,
        // still tied to g.
        final Edge out = node("g").firstOutEdge();
        final Edge in = node("g").firstInEdge();
        new OrthogonalLayouter().doLayout(graph);

        assertEquals(4, graph.nodeCount());
        assertEquals(2, graph.edgeCount());
        assertSame(node("g"), out.source());
        assertSame(node("g"), in.target());
        // the edge leaves the group's border and runs straight to the port inside, or the reverse
        for (Edge e : new Edge[] {out, in}) {
            assertOrthogonal(e);
            final PointD end = e == out ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
            // The group end must lie on the left or right side of g's box.
            assertTrue(end.x == box("g").x || end.x == box("g").getMaxX());
        }
        assertEquals(graph.getCenter(node("b")), graph.getTargetPointAbs(out));
        assertEquals(graph.getCenter(node("a")), graph.getSourcePointAbs(in));
    }

    @Test
    public void aNodesInsetsWidenItsBox() {
        graph("Abc", "ab bc");
        graph.addDataProvider("y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY", new ObjectDataProvider() {
            public Object get(Object e) {
                // Only edges leaving a get insets; the others get null.
                return ((Edge) e).source() == node("a") ? new dalrarel.A.J.S(5, 10, 30, 60) : null;
            }
        });
        new OrthogonalLayouter().doLayout(graph);

        // in grid units of 25, rounded up: 1 left and 3 right, 1 top and 2 bottom
        assertEquals(30 + 100, box("a").width, 0);
        assertEquals(30 + 75, box("a").height, 0);
        // b gets no insets, so it keeps its 40 by 30 size wherever it is placed.
        assertEquals(new RectD(box("b").x, box("b").y, 40, 30), box("b"));
        assertTrue(box("g").contains(box("a")));
    }

    @Test
    public void aRunWithAnIncidenceOrderDisposesTheEdgeMapsItMade() {
        graph("Abc", "ab bc");
        graph.addDataProvider(dalrarel.A.G.Z.É, new ObjectDataProvider() {
            public Object get(Object e) {
                // Each key gets an empty array.
                return new O_2[0];
            }
        });
        new OrthogonalLayouter().doLayout(graph);

        // 0 means each edge map created during the run was matched by a dispose.
        assertEquals(0, openEdgeMaps);
    }
}
