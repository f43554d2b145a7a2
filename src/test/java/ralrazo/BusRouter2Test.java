/*
 * Tests the bus router, which routes edges sharing a bus descriptor so that they share segments
 * and run orthogonally around the nodes. Each test fills the shared info map with EdgeBusInfo
 * objects, registers it under EDGE_DESCRIPTOR_KEY and calls doLayout. hubGraph builds the common
 * fixture: it keeps the bus edges in bus and two edges without a descriptor in plain1 and plain2.
 * The four-argument EdgeBusInfo with true marks a movable edge whose given path is kept. Such a
 * path must be orthogonal, or the router refuses the graph. assertRoutedOrthogonally and
 * shareSegment are static checks on any LayoutGraph.
 */
package ralrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LayoutGraph;

public class BusRouter2Test {
    private final GraphBase graph = new GraphBase();
    /**
     * Edge to EdgeBusInfo; edges given the same name here are expected to share segments.
     */
    private final EdgeMap info = graph.createEdgeMap();
    private final Edge[] bus = new Edge[5];
    private Edge plain1;
    private Edge plain2;

    /** Two rows of three nodes, the first node joined to the other five by one bus; a seventh node right of them. */
    private void hubGraph() {
        final Node[] v = new Node[7];
        // The two rows sit at y 0 and 150, the columns at x 0, 100 and 200; node 6 at (350, 75)
        // lies right of both rows, between them vertically.
        final double[][] at = {{0, 0}, {100, 0}, {200, 0}, {0, 150}, {100, 150}, {200, 150}, {350, 75}};
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 40, 30);
            graph.setLocation(v[i], at[i][0], at[i][1]);
        }
        for (int i = 0; i < bus.length; i++) {
            // Every bus edge starts at v[0], so bus[i] ends at v[i + 1].
            bus[i] = graph.createEdge(v[0], v[i + 1]);
            info.set(bus[i], new EdgeBusInfo("bus"));
        }
        // plain1 and plain2 get no descriptor; both run to node 6.
        plain1 = graph.createEdge(v[2], v[6]);
        plain2 = graph.createEdge(v[5], v[6]);
        graph.addDataProvider(BusRouter2.EDGE_DESCRIPTOR_KEY, info);
    }

    @Test
    public void busEdgesShareOneSegmentAndTheOthersAreRouted() {
        hubGraph();
        new BusRouter2().doLayout(graph);

        // Routing changes paths only, so there are still 7 nodes and 7 edges.
        assertEquals(7, graph.nodeCount());
        assertEquals(7, graph.edgeCount());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            assertRoutedOrthogonally(graph, ec.edge());
        }
        for (int i = 0; i < bus.length; i++) {
            for (int j = i + 1; j < bus.length; j++) {
                // Every pair of bus edges, not just neighbouring ones, must overlap somewhere.
                assertTrue(bus[i] + " and " + bus[j], shareSegment(graph, bus[i], bus[j]));
            }
        }
        // An edge without a descriptor must not be merged into the bus.
        assertFalse(shareSegment(graph, bus[0], plain1));
    }

    @Test
    public void edgeOutsideTheScopeKeepsItsPath() {
        hubGraph();
        // Only the bus edges are selected, so plain1 lies outside the router's scope.
        final EdgeMap subset = graph.createEdgeMap();
        for (int i = 0; i < bus.length; i++) {
            subset.setBool(bus[i], true);
        }
        graph.addDataProvider(BusRouter2.EDGE_SUBSET_KEY, subset);
        // The path before the layout, compared point by point afterwards.
        final List before = graph.getPathList(plain1);
        final BusRouter2 router = new BusRouter2();
        router.setScope(BusRouter2.SCOPE_SELECTED);
        router.doLayout(graph);

        assertEquals(before, graph.getPathList(plain1));
        assertTrue(shareSegment(graph, bus[0], bus[4]));
        assertRoutedOrthogonally(graph, bus[4]);
    }

    @Test
    public void movableEdgesKeepTheirPathsAndTheFixedOneJoinsThem() {
        final Node[] v = new Node[4];
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 40, 30);
            // v0 to v2 sit at x 0, 100 and 200 on y 0; v3 sits at (100, 150) below the middle
            // node.
            graph.setLocation(v[i], i < 3 ? 100 * i : 100, i < 3 ? 0 : 150);
        }
        final Edge e1 = graph.createEdge(v[0], v[3]);
        // e1 leaves v0's bottom at (20, 30), runs along y 90 and enters v3's top at (120, 150).
        graph.setPath(e1, Arrays.asList(new PointD(20, 30), new PointD(20, 90), new PointD(120, 90), new PointD(120, 150)));
        final Edge e2 = graph.createEdge(v[2], v[3]);
        // e2 mirrors this from v2 and shares the piece from (120, 90) down to v3 with e1.
        graph.setPath(e2, Arrays.asList(new PointD(220, 30), new PointD(220, 90), new PointD(120, 90), new PointD(120, 150)));
        final Edge fixed = graph.createEdge(v[1], v[3]);
        info.set(e1, new EdgeBusInfo("b", null, null, true));
        info.set(e2, new EdgeBusInfo("b", null, null, true));
        // The edge from the middle node has no given path and must be routed onto the existing
        // bus.
        info.set(fixed, new EdgeBusInfo("b"));
        graph.addDataProvider(BusRouter2.EDGE_DESCRIPTOR_KEY, info);
        final List path1 = graph.getPathList(e1);
        final List path2 = graph.getPathList(e2);
        new BusRouter2().doLayout(graph);

        assertEquals(path1, graph.getPathList(e1));
        assertEquals(path2, graph.getPathList(e2));
        assertRoutedOrthogonally(graph, fixed);
        // Sharing a segment with e1 shows that it joined the given bus.
        assertTrue(shareSegment(graph, fixed, e1));
    }

    @Test
    public void aChannelBetweenTwoTracksKeepsTheEdgesOutOfTheNodes() {
        final Node[] v = new Node[5];
        // v0 at the top left, v1 to its right at x 400, v2 below at y 300; v3 and v4 lie between,
        // off both tracks.
        final double[][] at = {{0, 0}, {400, 0}, {0, 300}, {200, 100}, {100, 200}};
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 40, 30);
            graph.setLocation(v[i], at[i][0], at[i][1]);
        }
        // one movable edge runs right, one down: a horizontal and a vertical track, joined by a channel
        final Edge right = graph.createEdge(v[0], v[1]);
        // From v0's right side at y 15, its vertical middle, to v1's left side at x 400.
        graph.setPath(right, Arrays.asList(new PointD(40, 15), new PointD(400, 15)));
        final Edge down = graph.createEdge(v[0], v[2]);
        // From v0's bottom at x 20 down to v2's top at y 300.
        graph.setPath(down, Arrays.asList(new PointD(20, 30), new PointD(20, 300)));
        info.set(right, new EdgeBusInfo("b", null, null, true));
        info.set(down, new EdgeBusInfo("b", null, null, true));
        // The two edges from v3 and v4 have no given path and must reach the bus without crossing
        // any node.
        info.set(graph.createEdge(v[3], v[0]), new EdgeBusInfo("b"));
        info.set(graph.createEdge(v[4], v[0]), new EdgeBusInfo("b"));
        graph.addDataProvider(BusRouter2.EDGE_DESCRIPTOR_KEY, info);
        new BusRouter2().doLayout(graph);

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            assertRoutedOrthogonally(graph, ec.edge());
        }
    }

    @Test
    public void movableEdgeWithASlantedPathOrAnUnknownScopeIsRefused() {
        hubGraph();
        // the edge to the node below and right runs slanted from center to center
        info.set(bus[3], new EdgeBusInfo("bus", null, null, true));
        final BusRouter2 router = new BusRouter2();
        // canLayout reports the slanted movable path as false, while doLayout throws
        // IllegalArgumentException for it.
        assertFalse(router.canLayout(graph));
        try {
            router.doLayout(graph);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With an unknown scope value even canLayout throws, this time IllegalStateException.
        router.setScope((byte) 7);
        try {
            router.canLayout(graph);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /** The path is orthogonal, ends on the borders of its nodes and enters no node. */
    public static void assertRoutedOrthogonally(LayoutGraph g, Edge e) {
        // The points include both ends of the path, so the first and last are the ports.
        final PointD[] p = g.getPath(e).getPoints();
        assertTrue(e + " leaves its source", onBorder(g.getRectangle(e.source()), p[0]));
        assertTrue(e + " meets its target", onBorder(g.getRectangle(e.target()), p[p.length - 1]));
        for (int i = 1; i < p.length; i++) {
            // Exact equality: an orthogonal segment shares its x or its y with no tolerance.
            assertTrue(e + " is orthogonal", p[i - 1].x == p[i].x || p[i - 1].y == p[i].y);
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                final RectD r = g.getRectangle(nc.node());
                // Strict comparisons let a segment touch or run along a node's border; only
                // crossing its interior fails.
                assertFalse(e + " runs through " + nc.node(), Math.min(p[i - 1].x, p[i].x) < r.getMaxX()
                        && Math.max(p[i - 1].x, p[i].x) > r.x && Math.min(p[i - 1].y, p[i].y) < r.getMaxY()
                        && Math.max(p[i - 1].y, p[i].y) > r.y);
            }
        }
    }

    private static boolean onBorder(RectD r, PointD p) {
        // The point must lie in the box and exactly on one of its four sides.
        return r.contains(p) && (p.x == r.x || p.x == r.getMaxX() || p.y == r.y || p.y == r.getMaxY());
    }

    /** Whether the paths of the edges overlap along a piece of positive length. */
    static boolean shareSegment(LayoutGraph g, Edge e, Edge f) {
        final PointD[] p = g.getPath(e).getPoints();
        final PointD[] q = g.getPath(f).getPoints();
        for (int i = 1; i < p.length; i++) {
            for (int j = 1; j < q.length; j++) {
                // Both segments must be horizontal on the same y, or vertical on the same x.
                final boolean horizontal = p[i - 1].y == p[i].y && q[j - 1].y == q[j].y && p[i].y == q[j].y;
                final boolean vertical = p[i - 1].x == p[i].x && q[j - 1].x == q[j].x && p[i].x == q[j].x;
                // a holds the coordinates along the shared line: x for horizontal segments, y
                // otherwise.
                final double[] a = horizontal ? new double[] {p[i - 1].x, p[i].x, q[j - 1].x, q[j].x}
                        : new double[] {p[i - 1].y, p[i].y, q[j - 1].y, q[j].y};
                // The overlap is the smaller maximum minus the larger minimum, and it must be
                // positive, so segments that only meet at a point don't count. For example, [0,
                // 100] and [50, 200] give min(100, 200) = 100 > max(0, 50) = 50.
                if ((horizontal || vertical) && Math.min(Math.max(a[0], a[1]), Math.max(a[2], a[3]))
                        > Math.max(Math.min(a[0], a[1]), Math.min(a[2], a[3]))) {
                    return true;
                }
            }
        }
        return false;
    }
}
