/*
 * Checks that a ParallelEdgeLayouter wrapped around an HVTreeLayouter spreads edges that join the
 * same two nodes onto side-by-side lines, comparing each resulting path point by point. Each test
 * builds square nodes and their edges in the graph field, runs the layout once and reads the paths
 * back. The triple helper builds a group of three parallel edges. The path helper turns a path
 * into an array, so index 0 is the source port and the last index is the target port.
 */
package dalrarel.layout.mapping;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.tree.HVTreeLayouter;

public class ParallelEdgeLayouterTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from an empty graph.
     */
    private final GraphBase graph = new GraphBase();

    private Node node(double size) {
        final Node v = graph.createNode();
        // Nodes are square, so a node of size 60 whose corner is at the origin has its center at
        // (30, 30), where the paths below start.
        graph.setSize(v, size, size);
        return v;
    }

    /** The edge's path: source port, bends, target port. */
    private PointD[] path(Edge e) {
        // The zero-length array only supplies the element type; toArray returns a new PointD array
        // sized to the list.
        return (PointD[]) graph.getPathList(e).toArray(new PointD[0]);
    }

    /** Three edges from one node to another, both of the size. */
    private Edge[] triple(double size) {
        final Node r = node(size);
        final Node a = node(size);
        // All three edges share source and target, so they form one parallel group, and index 0 is
        // the edge created first.
        return new Edge[] {graph.createEdge(r, a), graph.createEdge(r, a), graph.createEdge(r, a)};
    }

    private static PointD p(double x, double y) {
        return new PointD(x, y);
    }

    @Test
    public void parallelEdgesRunBesideTheirMasterAtTheLineDistance() {
        final Node r = node(60);
        final Node a = node(60);
        final Node b = node(60);
        final Edge ra = graph.createEdge(r, a);
        final Edge ar = graph.createEdge(a, r);
        final Edge rb1 = graph.createEdge(r, b);
        final Edge rb2 = graph.createEdge(r, b);
        final Edge rb3 = graph.createEdge(r, b);
        // The core tree layout runs first; the wrapper then moves the other edges of each group
        // off their master's line.
        new ParallelEdgeLayouter(new HVTreeLayouter()).doLayout(graph);

        // the master of the triple keeps the core's path: out of r's center, bending above b
        assertEquals(Arrays.asList(p(30, 30), p(170, 30), p(170, 100)), graph.getPathList(rb1));
        // the other two run 10 to either side, their ends on the center lines of r and b
        assertEquals(Arrays.asList(p(30, 20), p(180, 20), p(180, 100)), graph.getPathList(rb2));
        // The offsets come from the master: y 30 becomes 20 and 40, and the turn x 170 becomes 180
        // and 160, so a line that moves up also moves right and no two lines cross.
        assertEquals(Arrays.asList(p(30, 40), p(160, 40), p(160, 100)), graph.getPathList(rb3));
        // an even pair is centred on the master's line, 5 to each side; the edge against the
        // master runs the other way
        assertEquals(Arrays.asList(p(30, 35), p(95, 35), p(95, 100)), graph.getPathList(ra));
        // ar starts at a and ends at r, so its r end is its last point, at y 25, while ra runs at
        // y 35: the two lie 5 on either side of the line y 30.
        assertEquals(Arrays.asList(p(105, 100), p(105, 25), p(30, 25)), graph.getPathList(ar));
    }

    @Test
    public void preservedOrderGroupsTheEdgesOfBothDirections() {
        final Node r = node(60);
        final Node a = node(60);
        // edges[2] runs from a to r, so its port at r is its last point, index 2, which is the one
        // checked for it below.
        final Edge[] edges = {graph.createEdge(r, a), graph.createEdge(r, a), graph.createEdge(a, r), graph.createEdge(r, a)};
        // The loop has r as both ends and is the only such edge.
        final Edge loop = graph.createEdge(r, r);
        final ParallelEdgeLayouter layouter = new ParallelEdgeLayouter(new HVTreeLayouter());
        layouter.setPreserveOrder(true);
        layouter.doLayout(graph);

        // four lines 10 apart at r, the first edge the master
        assertEquals(p(30, 35), path(edges[0])[0]);
        assertEquals(p(30, 15), path(edges[1])[0]);
        assertEquals(p(30, 25), path(edges[2])[2]);
        assertEquals(p(30, 45), path(edges[3])[0]);
        // a lone loop forms no group and keeps the core's route
        assertEquals(5, path(loop).length);
    }

    @Test
    public void smallNodesNarrowTheLineDistance() {
        // Both nodes are squares of side 20, so r's center is at (10, 10).
        final Edge[] edges = triple(20);
        new ParallelEdgeLayouter(new HVTreeLayouter()).doLayout(graph);

        // a side of 20 leaves 2 * 10 / (2 + 2) = 5 for each line
        assertEquals(p(40, 10), path(edges[0])[1]);
        // With a line distance of 5 the second edge moves up 5 and right 5 from the master's bend
        // at (40, 10), and the third moves down and left by as much.
        assertEquals(p(45, 5), path(edges[1])[1]);
        assertEquals(p(35, 15), path(edges[2])[1]);
    }

    @Test
    public void markedEdgeBecomesTheMaster() {
        final Edge[] edges = triple(60);
        final EdgeMap masters = graph.createEdgeMap();
        // Only edges[1] is marked, so it is chosen as master instead of the first edge created.
        masters.setBool(edges[1], true);
        graph.addDataProvider(ParallelEdgeLayouter.MASTER_EDGE_KEY, masters);
        new ParallelEdgeLayouter(new HVTreeLayouter()).doLayout(graph);

        // The marked edge takes the core route, bending at x 100, which the first test's master,
        // the first edge created, had at 170.
        assertEquals(Arrays.asList(p(30, 30), p(100, 30), p(100, 100)), graph.getPathList(edges[1]));
        // edges[0], now a non-master, sits 10 up and 10 right of the master's bend, as rb2 did in
        // the first test.
        assertEquals(p(110, 20), path(edges[0])[1]);
    }

    @Test
    public void layouterRunsItsParallelEdgeStageWhenEnabled() {
        final Node r = node(60);
        final Node a = node(60);
        final Edge e1 = graph.createEdge(r, a);
        final Edge e2 = graph.createEdge(r, a);
        final HVTreeLayouter layouter = new HVTreeLayouter();
        // No wrapper is used here; the flag alone has the tree layouter run the same parallel-edge
        // step.
        layouter.setParallelEdgeLayouterEnabled(true);
        layouter.doLayout(graph);

        // The result matches the even pair of the first test: the pair sits 5 to either side of
        // the line y 30, with bends at x 95 and 105.
        assertEquals(p(95, 35), path(e1)[1]);
        assertEquals(p(105, 25), path(e2)[1]);
    }
}
