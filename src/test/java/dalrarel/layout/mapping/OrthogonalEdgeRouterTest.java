/*
 * Tests OrthogonalEdgeRouter, which runs an optional core layouter and then moves edge ends to the
 * ports offered through PortCandidateList entries or the port constraint edge maps. With fixup
 * enabled it also routes the affected edges anew as orthogonal paths. node() makes 40 x 30 boxes,
 * so the middle of a side lies 20 or 15 from the center. offer registers one candidate per node in
 * the shared candidates map, and orthogonalPath checks that a path starts and ends in its nodes'
 * boxes and that every segment is horizontal or vertical.
 */
package dalrarel.layout.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.tree.HVTreeLayouter;

public class OrthogonalEdgeRouterTest {
    private final GraphBase graph = new GraphBase();
    /**
     * One PortCandidateList per node; a later offer for the same node replaces the earlier list.
     */
    private final NodeMap candidates = graph.createNodeMap();

    private Node node(double x, double y) {
        final Node v = graph.createNode();
        graph.setSize(v, 40, 30);
        graph.setLocation(v, x, y);
        return v;
    }

    /** Offers the port to as many edge ends as the priority says. */
    private void offer(Node v, final PortAssignment port, final int priority) {
        final PortCandidateList list = new PortCandidateList();
        list.add(new PortCandidateList.Entry() {
            public int getPriority() {
                return priority;
            }

            public PortAssignment getConstraint() {
                return port;
            }
        });
        candidates.set(v, list);
        graph.addDataProvider(PortCandidateList.KEY, candidates);
    }

    /** The edge's path runs orthogonally from a point of its source's box to one of its target's. */
    private List orthogonalPath(Edge e) {
        final List path = graph.getPathList(e);
        // The path list is the assertion message, so a failing check shows the whole route.
        assertTrue(path.toString(), graph.getRectangle(e.source()).contains((PointD) path.get(0)));
        assertTrue(path.toString(), graph.getRectangle(e.target()).contains((PointD) path.get(path.size() - 1)));
        for (int i = 1; i < path.size(); i++) {
            final PointD p = (PointD) path.get(i - 1);
            final PointD q = (PointD) path.get(i);
            // Consecutive points must share x or y within 1e-9.
            assertTrue(path.toString(), Math.abs(p.x - q.x) < 1e-9 || Math.abs(p.y - q.y) < 1e-9);
        }
        return path;
    }

    @Test
    public void edgeEndsMoveToTheirNodesCandidates() {
        final Node root = node(0, 0);
        final Node a = node(0, 0);
        // All nodes start at the origin; HVTreeLayouter decides their positions before ports are
        // assigned.
        final Node b = node(0, 0);
        final Edge ra = graph.createEdge(root, a);
        final Edge rb = graph.createEdge(root, b);
        // Priority 2 lets both ra and rb take root's south port.
        offer(root, PortAssignment.fromConstraint(PortConstraint.create(PortConstraint.SOUTH)), 2);
        // (5, -15) is relative to a's center: 15 up is its upper side, matching NORTH.
        offer(a, PortAssignment.create(5, -15, PortConstraint.NORTH), 1);
        new OrthogonalEdgeRouter(new HVTreeLayouter()).doLayout(graph);

        // both ends at the root sit in the middle of its lower side
        assertEquals(new PointD(graph.getCenterX(root), graph.getY(root) + 30), graph.getSourcePointAbs(ra));
        assertEquals(new PointD(graph.getCenterX(root), graph.getY(root) + 30), graph.getSourcePointAbs(rb));
        // the fixed candidate is honoured at a; b offers none and keeps the core's port
        assertEquals(new PointD(5, -15), graph.getTargetPointRel(ra));
        assertEquals(PointD.ORIGIN, graph.getTargetPointRel(rb));
        // the core's bends stay
        assertEquals(new PointD(graph.getCenterX(a), graph.getCenterY(root)), graph.getLayout(ra).getPoint(0));
    }

    @Test
    public void usedUpCandidateLeavesLaterEndsFree() {
        final Node root = node(0, 0);
        final Edge ra = graph.createEdge(root, node(0, 0));
        final Edge rb = graph.createEdge(root, node(0, 0));
        // Priority 1 gives the west port to only one of the two ends at root, and the test does
        // not fix which one.
        offer(root, PortAssignment.fromConstraint(PortConstraint.create(PortConstraint.WEST)), 1);
        new OrthogonalEdgeRouter(new HVTreeLayouter()).doLayout(graph);

        // -20 is half the width of 40, so x -20 relative to the center is root's left side.
        final boolean first = graph.getSourcePointRel(ra).x == -20;
        assertTrue(first || graph.getSourcePointRel(rb).x == -20);
        // The other end stays at the center offset (0, 0).
        assertEquals(PointD.ORIGIN, graph.getSourcePointRel(first ? rb : ra));
    }

    @Test
    public void edgeInsideItsNodesBoxStillGetsACandidate() {
        final Node u = node(0, 0);
        // This target's box (10, 5, 40, 30) overlaps u's box (0, 0, 40, 30), so the edge between
        // them starts inside u.
        final Edge inside = graph.createEdge(u, node(10, 5));
        final Edge outside = graph.createEdge(u, node(200, 0));
        offer(u, PortAssignment.fromConstraint(PortConstraint.create(PortConstraint.SOUTH)), 2);
        // a core that keeps the layout: the edge to the overlapping node stays inside u's box
        new OrthogonalEdgeRouter(ContextLayouter.noOpLayouter).doLayout(graph);

        // (20, 30) is the middle of u's lower side; with priority 2 both ends get it, including
        // the one inside the box.
        assertEquals(new PointD(20, 30), graph.getSourcePointAbs(inside));
        assertEquals(new PointD(20, 30), graph.getSourcePointAbs(outside));
    }

    @Test
    public void fixupReroutesAConstrainedEndAndRemovesItsHelpers() {
        final Node u = node(0, 0);
        final Node v = node(200, 0);
        final Edge e = graph.createEdge(u, v);
        offer(u, PortAssignment.fromConstraint(PortConstraint.create(PortConstraint.SOUTH)), 1);
        // No core layouter: the nodes stay where node() put them.
        final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
        router.setFixupEnabled(true);
        router.doLayout(graph);

        // Still two nodes and one edge, so any helper nodes or edges the fixup used are gone.
        assertEquals(2, graph.nodeCount());
        assertEquals(1, graph.edgeCount());
        assertEquals(new PointD(20, 30), graph.getSourcePointAbs(e));
        // v offers no port, so its end stays at the center.
        assertEquals(graph.getCenter(v), graph.getTargetPointAbs(e));
        // the path leaves downwards and runs orthogonally to v
        assertTrue(((PointD) orthogonalPath(e).get(1)).y > 30);
        // The source assignment provider is not left on the graph.
        assertTrue(graph.getDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY) == null);
    }

    @Test
    public void fixupKeepsTheCoresNodesAndReroutesOnItsOwn() {
        final Node r = node(0, 0);
        final Node a = node(0, 0);
        final Node b = node(0, 0);
        final Node c = node(0, 0);
        final Edge ra = graph.createEdge(r, a);
        final Edge rb = graph.createEdge(r, b);
        final Edge ac = graph.createEdge(a, c);
        // Instead of candidates, the constraints come through two edge maps, one for each edge
        // end.
        final EdgeMap sources = graph.createEdgeMap();
        final EdgeMap targets = graph.createEdgeMap();
        sources.set(ra, PortConstraint.create(PortConstraint.WEST));
        targets.set(rb, PortConstraint.create(PortConstraint.NORTH));
        targets.set(ac, PortConstraint.create(PortConstraint.WEST));
        graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sources);
        graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, targets);
        final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(new HVTreeLayouter());
        router.setFixupEnabled(true);
        router.doLayout(graph);

        // the nodes stand where HVTreeLayouter puts them
        assertEquals(new PointD(0, 0), graph.getLocation(r));
        assertEquals(new PointD(50, 40), graph.getLocation(a));
        assertEquals(new PointD(150, 40), graph.getLocation(b));
        assertEquals(new PointD(100, 80), graph.getLocation(c));
        // ra leaves r westwards, rb meets b from above, ac meets c from the west
        final List first = orthogonalPath(ra);
        // x 0 is r's left side, and the next point lies further left.
        assertEquals(0, ((PointD) first.get(0)).x, 1e-9);
        assertTrue(((PointD) first.get(1)).x < 0);
        final List second = orthogonalPath(rb);
        // (170, 40) is the middle of b's upper side, 150 plus 20 at b's top of 40; the point
        // before it lies above.
        assertEquals(new PointD(170, 40), second.get(second.size() - 1));
        assertTrue(((PointD) second.get(second.size() - 2)).y < 40);
        final List third = orthogonalPath(ac);
        // (100, 95) is the middle of c's left side, its x of 100 at 80 plus 15; the point before
        // it lies further left.
        assertEquals(new PointD(100, 95), third.get(third.size() - 1));
        assertTrue(((PointD) third.get(third.size() - 2)).x < 100);
    }

    @Test
    public void selfLoopLeavesAndMeetsItsNode() {
        final Node v = node(0, 0);
        // A self-loop with a NORTH source and an EAST target; the second edge only gives the graph
        // another node.
        final Edge loop = graph.createEdge(v, v);
        graph.createEdge(v, node(100, 0));
        final EdgeMap sources = graph.createEdgeMap();
        final EdgeMap targets = graph.createEdgeMap();
        sources.set(loop, PortConstraint.create(PortConstraint.NORTH));
        targets.set(loop, PortConstraint.create(PortConstraint.EAST));
        graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sources);
        graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, targets);
        // With no core layouter v keeps its box (0, 0, 40, 30). The loop starts at (20, 0), the
        // middle of the upper side, goes 10 up, right to x 50 (10 beyond the right side), down to
        // the center height of 15, and ends at (40, 15), the middle of the right side.
        new OrthogonalEdgeRouter().doLayout(graph);

        // out of v's upper side, round its upper right corner and into its right side
        assertEquals(Arrays.asList(new PointD(20, 0), new PointD(20, -10), new PointD(50, -10), new PointD(50, 15),
                new PointD(40, 15)), orthogonalPath(loop));
    }
}
