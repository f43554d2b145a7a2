/*
 * Tests the static helpers routeBus, buildEdgeGroups and routeEdges of BusRouter. Each test builds
 * a small graph of 40 by 40 nodes placed by their centers, calls one helper directly and inspects
 * the changed graph and the maps it fills. routeBus removes the selected hub and joins its
 * neighbours. buildEdgeGroups collects edges that are joined through selected nodes into groups.
 * routeEdges turns edges with one descriptor into a tree of straight edges and must leave the
 * graph as it was when it refuses.
 */
package ralrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;

public class BusRouterTest {
    private final GraphBase graph = new GraphBase();

    /**
     * The box reaches 20 either way of the center; for example, center (20, 15) gives a top at -5
     * and a bottom at 35.
     */
    private Node node(double cx, double cy) {
        final Node v = graph.createNode();
        graph.setSize(v, 40, 40);
        graph.setCenter(v, cx, cy);
        return v;
    }

    @Test
    public void routeBusReplacesTheHubByEdgesBetweenItsNeighbours() {
        final Node hub = node(120, 120);
        // Four spokes at distance 100 left, right, above and below; the fifth, at (320, 170), is
        // reached with a bend.
        final Node[] spokes = {node(20, 120), node(220, 120), node(120, 20), node(120, 220), node(320, 170)};
        for (int i = 0; i < spokes.length; i++) {
            graph.createEdge(hub, spokes[i]);
        }
        // the last spoke is reached with a bend
        graph.setPoints(graph.lastEdge(), Arrays.asList(new PointD(120, 170)));
        final Edge plain = graph.createEdge(spokes[0], spokes[2]);
        final NodeMap selection = graph.createNodeMap();
        selection.setBool(hub, true);
        final EdgeMap mapping = graph.createEdgeMap();
        // The hub is selected, so routeBus removes it; mapping gets an entry for every edge left
        // in the graph.
        final EdgeList result = BusRouter.routeBus(graph, selection, mapping);

        assertFalse(graph.contains(hub));
        // Five spokes give 5 * 4 / 2 = 10 pairs, one edge each, plus the untouched plain edge: 11.
        assertEquals(11, graph.edgeCount());
        assertEquals(11, result.size());
        assertTrue(result.contains(plain));
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            assertTrue(mapping.get(e) instanceof EdgeGroupInfo);
            if (e != plain) {
                // from the one spoke through the hub's center to the other
                final List path = graph.getPathList(e);
                assertEquals(graph.getCenter(e.source()), path.get(0));
                assertEquals(graph.getCenter(e.target()), path.get(path.size() - 1));
                // Each replacement path runs from one spoke's center through the hub's old center
                // (120, 120).
                assertTrue(path.contains(new PointD(120, 120)));
                // All replacement edges share one group object, the same as the last edge in the
                // result.
                assertSame(((EdgeGroupInfo) mapping.get(result.last())).group, ((EdgeGroupInfo) mapping.get(e)).group);
            }
        }
        // the edges to the last spoke keep its bend
        assertTrue(graph.getPathList(result.last()).contains(new PointD(120, 170)));
    }

    @Test
    public void edgeGroupsGrowAcrossSelectedNodes() {
        final Node a = node(0, 0);
        final Node b = node(100, 0);
        final Node h1 = node(0, 100);
        final Node h2 = node(100, 100);
        final Edge ab = graph.createEdge(a, b);
        final Edge ah1 = graph.createEdge(a, h1);
        final Edge h1h2 = graph.createEdge(h1, h2);
        final Edge h2b = graph.createEdge(h2, b);
        final NodeMap selection = graph.createNodeMap();
        selection.setBool(h1, true);
        selection.setBool(h2, true);
        // h1 and h2 are selected, so groups grow across them.
        final EdgeList[] groups = BusRouter.buildEdgeGroups(graph, selection);

        assertEquals(2, groups.length);
        // ab touches no selected node and forms a group of its own.
        assertEquals(Arrays.asList(ab), groups[0]);
        // a->h1, h1->h2 and h2->b are joined through h1 and h2 into one group; they are compared
        // as sets, so order doesn't matter.
        assertEquals(new HashSet(Arrays.asList(ah1, h1h2, h2b)), new HashSet(groups[1]));
    }

    @Test
    public void routeEdgesTurnsABusIntoATree() {
        final Node a = node(20, 15);
        final Node b = node(120, 15);
        final Node d = node(120, 165);
        final Edge ab = graph.createEdge(a, b);
        // ab runs from a's bottom at (20, 35) down to y 90, right to x 120 and up into b's bottom
        // at (120, 35).
        graph.setPath(ab, Arrays.asList(new PointD(20, 35), new PointD(20, 90), new PointD(120, 90), new PointD(120, 35)));
        final Edge ad = graph.createEdge(a, d);
        // ad shares its first three points with ab, then goes down to d's top at (120, 145).
        graph.setPath(ad, Arrays.asList(new PointD(20, 35), new PointD(20, 90), new PointD(120, 90), new PointD(120, 145)));
        final EdgeMap info = graph.createEdgeMap();
        info.set(ab, new EdgeBusInfo("bus"));
        info.set(ad, new EdgeBusInfo("bus"));
        final EdgeMap mapping = graph.createEdgeMap();
        // Both edges carry the same descriptor, so their common part must be shared.
        BusRouter.routeEdges(graph, new EdgeList(graph.edges()).edges(), info, mapping);

        // a bend node at (20, 90), a junction at (120, 90) and four straight edges between them
        assertFalse(graph.contains(ab) || graph.contains(ad));
        // The 3 original nodes plus the bend node and the junction give 5; the four straight edges
        // run a-bend, bend-junction, junction-b and junction-d.
        assertEquals(5, graph.nodeCount());
        assertEquals(4, graph.edgeCount());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final List path = graph.getPathList(ec.edge());
            assertEquals(2, path.size());
            final PointD p = (PointD) path.get(0);
            final PointD q = (PointD) path.get(1);
            assertTrue(p.x == q.x || p.y == q.y);
            // Each new edge maps to the descriptor's name, "bus".
            assertEquals("bus", mapping.get(ec.edge()));
        }
        // the tree runs from the junction to the leaves, which keep the ports of the old edges
        assertEquals(1, b.inDegree());
        // b's only in-edge ends at (120, 35), the old edge's target port.
        assertEquals(new PointD(120, 35), graph.getTargetPointAbs(b.firstInEdge()));
    }

    @Test
    public void routeEdgesRefusesASlantedPathAndLeavesTheGraphAsItWas() {
        final Node a = node(20, 15);
        final Node b = node(120, 15);
        // d at (220, 165) lies below and right of a, and neither edge gets a path, so the refused
        // graph has a slanted path.
        final Node d = node(220, 165);
        final Edge ab = graph.createEdge(a, b);
        final Edge ad = graph.createEdge(a, d);
        final EdgeMap info = graph.createEdgeMap();
        info.set(ab, new EdgeBusInfo("one"));
        info.set(ad, new EdgeBusInfo("other"));
        try {
            BusRouter.routeEdges(graph, graph.edges(), info, null);
            fail();
        } catch (IllegalStateException expected) {
        }
        // No node was added, and only the original two edges remain.
        assertEquals(3, graph.nodeCount());
        assertEquals(new HashSet(Arrays.asList(ab, ad)), new HashSet(new EdgeList(graph.edges())));
        // No SOURCE_ID_KEY provider is left registered after the failed call.
        assertNull(graph.getDataProvider(BusRouter.SOURCE_ID_KEY));
    }
}
