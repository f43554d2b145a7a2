/*
 * Checks that GroupRouting bundles edges with one group id at a shared hub, routes all edges
 * orthogonally, and leaves the graph's data providers as the caller registered them. star() builds
 * a hub at the origin with four 30 by 30 nodes above and to the right of it, three of them grouped
 * under "g". hubLeg reduces each path to its hub end point and first direction, and assertBundled
 * compares those strings pairwise.
 */
package dalrarel.routing.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.A.G.P.A.v;
import dalrarel.A.G.P.D;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.PortConstraint;
import ralrazo.BusRouter2Test;

public class GroupRoutingTest {
    private final GraphBase graph = new GraphBase();
    private final EdgeMap ids = graph.createEdgeMap();
    /**
     * Filled by star() in creation order; index 3 is the edge whose group id is null.
     */
    private final Edge[] edges = new Edge[4];
    private Node hub;

    /** A hub and four nodes up and right of it, each joined to the hub; the first three edges have group id "g". */
    private void star(boolean out) {
        hub = node(0, 0);
        double[][] at = {{150, -120}, {300, -60}, {250, -200}, {200, -150}};
        for (int i = 0; i < 4; i++) {
            Node v = node(at[i][0], at[i][1]);
            edges[i] = out ? graph.createEdge(hub, v) : graph.createEdge(v, hub);
            ids.set(edges[i], i < 3 ? "g" : null);
        }
    }

    private Node node(double x, double y) {
        Node v = graph.createNode();
        graph.setSize(v, 30, 30);
        graph.setLocation(v, x, y);
        return v;
    }

    /** The point where the path leaves the hub and the direction it takes there. */
    private String hubLeg(Edge e) {
        PointD[] p = graph.getPath(e).getPoints();
        if (e.target() == hub) {
            // Reversing a path that runs into the hub puts its hub end first, so p[0] and p[1]
            // always describe the leg at the hub.
            p = graph.getPath(e).reversed().getPoints();
        }
        // Two edges give equal strings only when they share the hub point and the signs of dx and
        // dy, which the test takes as a shared first segment.
        return p[0] + " " + Math.signum(p[1].x - p[0].x) + " " + Math.signum(p[1].y - p[0].y);
    }

    /** All paths are orthogonal; the first count edges leave the hub on one segment, each other edge alone. */
    private void assertBundled(int count) {
        for (int i = 0; i < 4; i++) {
            BusRouter2Test.assertRoutedOrthogonally(graph, edges[i]);
            for (int j = i + 1; j < 4; j++) {
                // Since j > i, j < count holds only when both edges are among the first count.
                // With count 3 that means the pairs among 0, 1 and 2, and no pair that includes
                // edge 3.
                assertEquals(edges[i] + " and " + edges[j], j < count, hubLeg(edges[i]).equals(hubLeg(edges[j])));
            }
        }
    }

    @Test
    public void threeEdgesWithOneSourceGroupIdShareTheirFirstSegment() {
        star(true);
        graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, ids);
        GroupRouting.route(graph);
        assertBundled(3);
        assertSame(ids, graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY));
    }

    @Test
    public void edgesWithoutGroupIdAreNotBundled() {
        star(true);
        GroupRouting.route(graph);
        assertBundled(0);
        // An empty map differs from no provider only in being registered; both must leave the
        // edges unbundled.
        graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, graph.createEdgeMap());
        GroupRouting.route(graph);
        assertBundled(0);
    }

    /** The edges are reversed for the run, their ends' port constraints swapped, and both put back. */
    @Test
    public void targetGroupedEdgesAreRestoredToTheirDirection() {
        star(false);
        graph.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY, ids);
        EdgeMap sides = graph.createEdgeMap();
        for (int i = 0; i < 4; i++) {
            // Every edge asks to enter the hub from the east, which is why its end point lies at x
            // 30, the hub's right side.
            sides.set(edges[i], PortConstraint.create(PortConstraint.EAST));
        }
        graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, sides);
        GroupRouting.route(graph);
        assertBundled(3);
        for (int i = 0; i < 4; i++) {
            assertSame(hub, edges[i].target());
            assertEquals(30, graph.getPath(edges[i]).last().x, 0);
        }
        assertSame(ids, graph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY));
        assertSame(sides, graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY));
        // The source-side keys used while the edges were reversed must be gone afterwards.
        assertNull(graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY));
        assertNull(graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY));
    }

    /** A caller's descriptor sets the least first segment length of its edge's whole group, and stays. */
    @Test
    public void aGroupTakesTheLongestFirstSegmentItsEdgesAskFor() {
        star(true);
        graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, ids);
        EdgeMap descriptors = graph.createEdgeMap();
        // Only edges[0] gets a descriptor, yet all three grouped edges are expected to keep a
        // first segment of at least 60.
        descriptors.set(edges[0], new v() {
            public double E() {
                return 60;
            }
        });
        graph.addDataProvider(D.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptors);
        GroupRouting.route(graph);
        for (int i = 0; i < 3; i++) {
            BusRouter2Test.assertRoutedOrthogonally(graph, edges[i]);
            assertTrue(graph.getPath(edges[i]).getSegment(0).length() >= 60);
        }
        assertSame(descriptors, graph.getDataProvider(D.EDGE_LAYOUT_DESCRIPTOR_DPKEY));
    }
}
