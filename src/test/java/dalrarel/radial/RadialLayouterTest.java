/*
 * Checks RadialLayouter on small trees placed around the origin: ring membership, sectors, bend
 * positions, ring radii against node sizes, and the choice of center nodes. The helper graph()
 * builds nodes whose height is two thirds of their width. It gives each node a fresh NodeInfo
 * under NODE_INFO_KEY and an id under NODE_ID_DPKEY, then wires the parent edges and the extra
 * edges. After doLayout the tests read layer, radius, rotation and sector angle back from those
 * NodeInfo objects and compare them with the real node centers.
 */
package dalrarel.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LayoutUtils;
import dalrarel.layout.mapping.Layouter;

public class RadialLayouterTest {
    private final GraphBase graph = new GraphBase();
    /**
     * Holds the NodeInfo objects the layouter fills in; info() reads them back after a run.
     */
    private final NodeMap infos = graph.createNodeMap();

    /** A tree given by each node's parent (-1 for none), plus the extra edges. */
    private Node[] graph(int[] parents, double size, int... extra) {
        final Node[] v = new Node[parents.length];
        final NodeMap ids = graph.createNodeMap();
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], size, size * 2 / 3);
            infos.set(v[i], new RadialLayouter.NodeInfo());
            ids.set(v[i], "n" + i);
        }
        for (int i = 0; i < v.length; i++) {
            if (parents[i] >= 0) {
                graph.createEdge(v[parents[i]], v[i]);
            }
        }
        // extra holds source and target indices in pairs, so its length must be even or extra[i +
        // 1] runs out of bounds.
        for (int i = 0; i < extra.length; i += 2) {
            graph.createEdge(v[extra[i]], v[extra[i + 1]]);
        }
        graph.addDataProvider(RadialLayouter.NODE_INFO_KEY, infos);
        graph.addDataProvider(Layouter.NODE_ID_DPKEY, ids);
        return v;
    }

    private RadialLayouter.NodeInfo info(Node v) {
        return (RadialLayouter.NodeInfo) infos.get(v);
    }

    private double radius(Node v) {
        // The center node is expected at the origin, so a node's distance from the origin is its
        // ring radius.
        return graph.getCenter(v).distanceTo(PointD.ORIGIN);
    }

    /**
     * TREE gives parent indices, and DEPTH is each node's edge count from node 0; for example,
     * node 10 lies under 4, under 1, under 0, so its depth is 3.
     */
    private static final int[] TREE = {-1, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    private static final int[] DEPTH = {0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3};

    @Test
    public void placesTheTreeOnRingsAndRoutesItsEdges() {
        for (byte routing : new byte[] {RadialLayouter.EDGE_ROUTING_STRAIGHT, RadialLayouter.EDGE_ROUTING_POLYLINE}) {
            graph.clear();
            // The extra edge from 5 to 6 joins two depth-2 nodes, so it runs within one ring
            // instead of between rings.
            final Node[] v = graph(TREE, 30, 5, 6);
            final RadialLayouter layouter = new RadialLayouter();
            layouter.setEdgeRoutingStrategy(routing);
            layouter.doLayout(graph);
            assertEquals(0, radius(v[0]), 1e-6);
            final double[] rings = new double[4];
            for (int i = 1; i < v.length; i++) {
                assertEquals(DEPTH[i], info(v[i]).getLayer());
                rings[DEPTH[i]] = info(v[i]).getRadius();
                assertEquals(rings[DEPTH[i]], radius(v[i]), 1e-6);
            }
            for (int i = 4; i < v.length; i++) {
                // the child's sector lies inside its parent's
                final RadialLayouter.NodeInfo parent = info(v[TREE[i]]);
                // Adding 720 before taking % 360 keeps the offset non-negative for rotation
                // differences down to −720 degrees.
                final double start = (info(v[i]).getRotation() - parent.getRotation() + 720) % 360;
                assertTrue(start + info(v[i]).getSectorAngle() <= parent.getSectorAngle() + 1e-6);
            }
            int bends = 0;
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final int layer = Math.min(info(e.source()).getLayer(), info(e.target()).getLayer());
                // An edge inside one layer must bend on that ring; an edge between layers must
                // bend on the circle midway between the two rings.
                final double arc = layer == info(e.source()).getLayer() && layer == info(e.target()).getLayer()
                        ? rings[layer] : (rings[layer] + rings[layer + 1]) / 2;
                for (int i = 0; i < graph.getLayout(e).pointCount(); i++, bends++) {
                    assertEquals(arc, graph.getLayout(e).getPoint(i).distanceTo(PointD.ORIGIN), 1e-6);
                }
            }
            // Straight routing must produce no bends at all, and polyline routing at least one.
            assertEquals(routing == RadialLayouter.EDGE_ROUTING_STRAIGHT, bends == 0);
        }
    }

    @Test
    public void ringsMakeRoomForTheirNodes() {
        // many children push their ring out so that each gets room for its size
        final int[] star = new int[31];
        // The array starts zero-filled, so with only index 0 set to -1, nodes 1 to 30 all get node
        // 0 as their parent.
        star[0] = -1;
        Node[] v = graph(star, 30);
        new RadialLayouter().doLayout(graph);
        // Thirty nodes of 30 by 20 each need their diagonal √1300 ≈ 36.06 plus 10, which asks for
        // a circumference of about 1381.7, a radius of at least about 219.9.
        assertTrue(radius(v[1]) * 2 * Math.PI >= 30 * (Math.sqrt(30 * 30 + 20 * 20) + 10));
        // big nodes keep the rings apart, in steps of the spacing
        graph.clear();
        v = graph(new int[] {-1, 0, 1}, 200);
        final RadialLayouter layouter = new RadialLayouter();
        layouter.setCenterNodePolicy(RadialLayouter.CENTER_POLICY_FIRST_NODE);
        layouter.doLayout(graph);
        // A node of 200 by 133.33 has a diagonal of about 240.37, so size ≈ 250.37.
        final double size = Math.sqrt(200 * 200 + 133.33 * 133.33) + 10;
        assertTrue(radius(v[2]) - radius(v[1]) >= size + 50);
        assertTrue(radius(v[1]) >= size + 50);
        assertEquals(0, radius(v[2]) % 25, 1e-6);
        // boxes around the nodes count too, and the sizes come back
        graph.clear();
        v = graph(new int[] {-1, 0}, 200);
        // Each node gets insets of 100 on all sides, so it counts as 400 by 333.33 when the rings
        // are placed.
        graph.addDataProvider(LayoutUtils.NODE_BOX_KEY, new ObjectDataProvider() {
            public Object get(Object node) {
                return new LayoutUtils(new DoubleInsets(100, 100, 100, 100));
            }
        });
        // The layouter from the path case is reused, so the first node stays the center.
        layouter.doLayout(graph);
        assertTrue(radius(v[1]) >= Math.sqrt(400 * 400 + 333.33 * 333.33) + 60);
        // The insets only enlarge the node during the run; afterwards its own width of 200 is
        // back.
        assertEquals(200, graph.getWidth(v[1]), 1e-6);
    }

    @Test
    public void givenCenterNodeIsTheCenter() {
        for (byte layering : new byte[] {RadialLayouter.LAYERING_CENTER_NODES, RadialLayouter.LAYERING_DEFAULT}) {
            graph.clear();
            final Node[] v = graph(TREE, 30, 5, 6);
            graph.addDataProvider(Layouter.SELECTED_NODES, new ObjectDataProvider() {
                public boolean getBool(Object node) {
                    return node == v[10];
                }
            });
            final RadialLayouter layouter = new RadialLayouter();
            layouter.setCenterNodePolicy(RadialLayouter.CENTER_POLICY_GIVEN);
            layouter.setLayeringStrategy(layering);
            layouter.doLayout(graph);
            assertEquals(0, radius(v[10]), 1e-6);
            // With v[10] as the center, v[8] is five edges away along 10, 4, 1, 0, 3, 8.
            assertEquals(5, info(v[8]).getLayer());
            assertEquals(info(v[11]).getRadius(), radius(v[11]), 1e-6);
        }
    }

    @Test
    public void centerPolicies() {
        // a broom: the path 0-1-2-3-4-5 with six leaves at 5; its center is 3, its centroid 5
        final int[] broom = {-1, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5};
        final byte[] policies = {RadialLayouter.CENTER_POLICY_AUTO, RadialLayouter.CENTER_POLICY_FIRST_NODE,
            RadialLayouter.CENTER_POLICY_CENTROID, RadialLayouter.CENTER_POLICY_GIVEN};
        // Node 3 is at most three edges from every node (from 0 and from each leaf), which makes
        // it the center. Node 0 is the first node. Node 5 is expected both for the centroid and,
        // with no selection registered, for GIVEN.
        final int[] centers = {3, 0, 5, 5};
        for (int i = 0; i < policies.length; i++) {
            graph.clear();
            final Node[] v = graph(broom, 20);
            final RadialLayouter layouter = new RadialLayouter();
            layouter.setCenterNodePolicy(policies[i]);
            layouter.doLayout(graph);
            assertEquals(0, radius(v[centers[i]]), 1e-6);
        }
    }

    @Test
    public void severalCentersHangOffOneCommonCenter() {
        // two components of 4 and 5 nodes with their centroids, then two given centers in one tree
        final int[][] trees = {{-1, 0, 0, 0, -1, 4, 4, 4, 7}, TREE};
        final int[][] centers = {{0, 4}, {4, 8}};
        for (int t = 0; t < trees.length; t++) {
            graph.clear();
            final Node[] v = graph(trees[t], 30);
            final int[] given = centers[t];
            graph.addDataProvider(Layouter.SELECTED_NODES, new ObjectDataProvider() {
                public boolean getBool(Object node) {
                    return node == v[given[0]] || node == v[given[1]];
                }
            });
            final RadialLayouter layouter = new RadialLayouter();
            layouter.setCenterNodePolicy(t == 0 ? RadialLayouter.CENTER_POLICY_CENTROID : RadialLayouter.CENTER_POLICY_GIVEN);
            layouter.doLayout(graph);
            for (int i = 0; i < v.length; i++) {
                assertEquals(info(v[i]).getRadius(), radius(v[i]), 1e-6);
                // Only the two given nodes may sit on layer 1, each one step from the common
                // center.
                assertEquals(i == given[0] || i == given[1], info(v[i]).getLayer() == 1);
                for (int j = 0; j < i; j++) {
                    assertFalse(graph.getRectangle(v[i]).intersects(graph.getRectangle(v[j])));
                }
            }
        }
    }
}
