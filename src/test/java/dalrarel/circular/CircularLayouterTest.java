/*
 * Runs CircularLayouter in each style and checks the geometry it must produce. The nodes of every
 * circle must lie at one distance from a common center, and circles widened by their node margins
 * must not overlap. Edges must stay straight between node centers, and E() must be unchanged. Each
 * node's circle id is read back from the map under CIRCLE_ID_KEY and used to group the nodes.
 */
package dalrarel.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;

public class CircularLayouterTest {
    private final GraphBase graph = new GraphBase();
    private final NodeMap circles = graph.createNodeMap();

    private Node[] nodes(int n) {
        final Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 30, 20);
        }
        return v;
    }

    /**
     * ends is read in pairs of source and target index into v, so its length must be even.
     */
    private void edges(Node[] v, int... ends) {
        for (int i = 0; i < ends.length; i += 2) {
            graph.createEdge(v[ends[i]], v[ends[i + 1]]);
        }
    }

    /** Lays the graph out and checks the circles; returns the nodes of each circle. */
    private List layout(byte style, boolean sortEdges) {
        graph.addDataProvider(CircularLayouter.CIRCLE_ID_KEY, circles);
        final int edgeCount = graph.E();
        final CircularLayouter layouter = new CircularLayouter();
        layouter.setLayoutStyle(style);
        layouter.setSortEdges(sortEdges);
        layouter.doLayout(graph);
        assertEquals(edgeCount, graph.E());
        // A LinkedHashMap keeps the circles in the order in which their first node appears, so
        // groups, centers and radii share one index.
        final Map byId = new LinkedHashMap();
        for (Node v : graph.getNodeArray()) {
            ((List) byId.computeIfAbsent(circles.getInt(v), k -> new ArrayList())).add(v);
        }
        final List groups = new ArrayList(byId.values());
        final PointD[] centers = new PointD[groups.size()];
        final double[] radii = new double[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            final List g = (List) groups.get(i);
            centers[i] = center(g);
            // The radius comes from the first node, and every other node must match it to within
            // 1e-6.
            final double r = centers[i].distanceTo(graph.getCenter((Node) g.get(0)));
            for (Object v : g) {
                assertEquals(r, centers[i].distanceTo(graph.getCenter((Node) v)), 1e-6);
            }
            // Adds half the diagonal of a 30 by 20 node, hypot(30, 20) / 2 or about 18.03, so each
            // circle counts as a disk that holds its nodes whole.
            radii[i] = r + Math.hypot(30, 20) / 2;
            for (int j = 0; j < i; j++) {
                // Each circle is compared with every earlier one, so any two disks must be at
                // least the sum of their radii apart.
                assertTrue(centers[i].distanceTo(centers[j]) >= radii[i] + radii[j]);
            }
        }
        // Source and target points equal to the node centers mean that no edge keeps a port
        // offset.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            assertEquals(graph.getCenter(ec.edge().source()), graph.getSourcePointAbs(ec.edge()));
            assertEquals(graph.getCenter(ec.edge().target()), graph.getTargetPointAbs(ec.edge()));
        }
        return groups;
    }

    /** The center of the circle through the first three nodes, or of the one or two there are. */
    private PointD center(List g) {
        // With one node, b is a itself and the midpoint is that node's center. With two nodes, it
        // is the midpoint of the pair.
        final PointD a = graph.getCenter((Node) g.get(0));
        final PointD b = graph.getCenter((Node) g.get(Math.min(1, g.size() - 1)));
        if (g.size() < 3) {
            return PointD.midpoint(a, b);
        }
        final PointD c = graph.getCenter((Node) g.get(2));
        // Computes the circumcenter of a, b and c by the determinant formula. d is zero when the
        // three centers are collinear.
        final double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
        final double a2 = a.x * a.x + a.y * a.y;
        final double b2 = b.x * b.x + b.y * b.y;
        final double c2 = c.x * c.x + c.y * c.y;
        return new PointD((a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d,
                (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d);
    }

    @Test
    public void trianglesJoinedByAnEdgeGetACircleEach() {
        final Node[] v = nodes(8);
        // Two triangles, 0-1-2 and 3-4-5, are joined by edge 2-3, with node 6 hung on 0 and node 7
        // on 5. Both edge-sorting settings must give four circles, with each triangle's tested
        // nodes together and the two triangles apart.
        edges(v, 0, 1, 1, 2, 2, 0, 3, 4, 4, 5, 5, 3, 2, 3, 0, 6, 5, 7);
        for (boolean sortEdges : new boolean[] {false, true}) {
            final List groups = layout(CircularLayouter.STYLE_DEFAULT, sortEdges);
            assertEquals(4, groups.size());
            assertEquals(circles.getInt(v[0]), circles.getInt(v[2]));
            assertEquals(circles.getInt(v[3]), circles.getInt(v[5]));
            assertNotEquals(circles.getInt(v[0]), circles.getInt(v[3]));
        }
    }

    @Test
    public void groupedStyleKeepsTheCallersGroups() {
        final Node[] v = nodes(7);
        edges(v, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6);
        final NodeMap ids = graph.createNodeMap();
        for (int i = 0; i < 7; i++) {
            // Nodes get "even" or "odd" by index parity under SHAPE_KEY. The grouped style must
            // give exactly these two circles, so 0 and 6, and 1 and 5, share one although the path
            // separates them.
            ids.set(v[i], i % 2 == 0 ? "even" : "odd");
        }
        graph.addDataProvider(CircularLayouter.SHAPE_KEY, ids);
        assertEquals(2, layout(CircularLayouter.STYLE_GROUPED, false).size());
        assertEquals(circles.getInt(v[0]), circles.getInt(v[6]));
        assertEquals(circles.getInt(v[1]), circles.getInt(v[5]));
    }

    @Test
    public void alternativeStyleGivesEachBlockWithoutItsCutNodesACircle() {
        // a four-cycle and a five-cycle that share the cut node 0
        final Node[] v = nodes(8);
        // Three circles are expected. Nodes 1 and 3 share one, 4 and 7 share another, and a third
        // holds the rest.
        edges(v, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 4, 5, 5, 6, 6, 7, 7, 0);
        assertEquals(3, layout(CircularLayouter.STYLE_ALT, false).size());
        assertEquals(circles.getInt(v[1]), circles.getInt(v[3]));
        assertEquals(circles.getInt(v[4]), circles.getInt(v[7]));
    }

    @Test
    public void radialStylePutsAllNodesOnOneCircle() {
        final Node[] v = nodes(5);
        // Node 0 starts two branches, 0-1-2 and 0-3-4, yet the radial style still puts the whole
        // tree on a single circle.
        edges(v, 0, 1, 1, 2, 0, 3, 3, 4);
        assertEquals(1, layout(CircularLayouter.STYLE_RADIAL, false).size());
    }

    @Test
    public void graphOfOneNodeIsLeftAsItIs() {
        final Node v = nodes(1)[0];
        graph.setLocation(v, 5, 7);
        // The single node keeps the location (5, 7) set before the layout.
        new CircularLayouter().doLayout(graph);
        assertEquals(new PointD(5, 7), graph.getLocation(v));
    }
}
