/*
 * Checks GenericTreeLayouter on small graphs built in a fresh GraphBase. The tests cover where
 * children sit relative to their parent by default and under a SidePlacer, a target port
 * constraint, and refusal of a graph that is not a tree. They also cover a group that must enclose
 * a member and its label, and edge reversal that lets two siblings sharing both a parent and a
 * child be laid out as one. The overlap and refusal checks come from HVTreeLayouterTest.
 */
package dalrarel.layout.tree;

import static dalrarel.layout.tree.HVTreeLayouterTest.assertNoOverlaps;
import static dalrarel.layout.tree.HVTreeLayouterTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.NodeLabelLayout;
import dalrarel.layout.mapping.PortConstraint;

public class GenericTreeLayouterTest {
    private final GraphBase graph = new GraphBase();

    private Node node(double w, double h) {
        final Node v = graph.createNode();
        graph.setSize(v, w, h);
        return v;
    }

    @Test
    public void childrenStandSideBySideBelowTheirCentredParent() {
        final Node root = node(40, 30);
        final Node a = node(30, 30);
        final Node b = node(50, 20);
        final Node c = node(20, 20);
        final Edge ra = graph.createEdge(root, a);
        graph.createEdge(root, b);
        // against the tree: laid out as a child of a, and keeps its direction
        final Edge ca = graph.createEdge(c, a);
        new GenericTreeLayouter().doLayout(graph);

        // both children 40 below the root, 20 apart, the root centred over the two of them
        assertEquals(graph.getY(root) + 30 + 40, graph.getY(a), 1e-9);
        assertEquals(graph.getY(a), graph.getY(b), 1e-9);
        // b starts 20 after a's right side, which is a's x plus its width of 30.
        assertEquals(graph.getX(a) + 30 + 20, graph.getX(b), 1e-9);
        // The children span from a's left side to b's right side at x(b) + 50; with a at 0 and b
        // at 50 that is 0 to 100, so the root's center is 50.
        assertEquals(graph.getCenterX(root), (graph.getX(a) + graph.getX(b) + 50) / 2, 1e-9);
        // c is placed one level below a with the same gap of 40, although the edge points from c
        // to a.
        assertEquals(graph.getY(a) + 30 + 40, graph.getY(c), 1e-9);
        assertNoOverlaps(graph);
        // straight edges from center to center
        assertEquals(0, graph.getLayout(ra).pointCount());
        assertEquals(graph.getCenter(root), graph.getSourcePointAbs(ra));
        assertEquals(graph.getCenter(a), graph.getTargetPointAbs(ra));
        // The layout keeps the edge's direction and only places c under a.
        assertEquals(c, ca.source());
        assertEquals(graph.getCenter(c), graph.getSourcePointAbs(ca));
    }

    @Test
    public void sidePlacerPutsTheChildrenOnItsSide() {
        final Node root = node(40, 30);
        final Node a = node(30, 30);
        final Node b = node(50, 20);
        graph.createEdge(root, a);
        graph.createEdge(root, b);
        final GenericTreeLayouter layouter = new GenericTreeLayouter();
        // on the left, in a column from the top, the root level with the first child
        layouter.setParentLayouter(new SidePlacer((byte) 1, (byte) 2, (byte) 0, 10, 30));
        layouter.doLayout(graph);

        // a's right side, x + 30, lies 30 to the left of the root.
        assertEquals(graph.getX(root) - 30, graph.getX(a) + 30, 1e-9);
        // b's right side lies at the same x, so the two children form a column aligned on the
        // right.
        assertEquals(graph.getX(root) - 30, graph.getX(b) + 50, 1e-9);
        assertEquals(graph.getY(root), graph.getY(a), 1e-9);
        // The second child starts 10 below the bottom of the first.
        assertEquals(graph.getY(a) + 30 + 10, graph.getY(b), 1e-9);
    }

    @Test
    public void targetPortConstraintIsHonoured() {
        final Node root = node(40, 30);
        final Node a = node(30, 30);
        final Edge ra = graph.createEdge(root, a);
        final EdgeMap constraints = graph.createEdgeMap();
        // Only the target end is constrained, to the east side.
        constraints.set(ra, PortConstraint.create(PortConstraint.EAST));
        graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, constraints);
        new GenericTreeLayouter().doLayout(graph);

        // The target port lies at the middle of a's right side.
        assertEquals(new PointD(graph.getX(a) + 30, graph.getCenterY(a)), graph.getTargetPointAbs(ra));
        // The source end has no constraint and stays at the root's center.
        assertEquals(graph.getCenter(root), graph.getSourcePointAbs(ra));
    }

    @Test
    public void graphThatIsNoTreeIsRefused() {
        final Node a = node(30, 30);
        final Node b = node(30, 30);
        final Node c = node(30, 30);
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        // The edge a-c gives c a second parent, so the graph is no tree.
        graph.createEdge(a, c);
        assertRefused(new GenericTreeLayouter(), graph);
    }

    @Test
    public void aGroupHoldsTheLabelOfItsMemberWhichKeepsItsPlaceBesideIt() {
        final Node r = node(30, 30);
        final Node a = node(30, 30);
        // g starts as a 10-by-10 node; the layout sets its box from its member.
        final Node g = node(10, 10);
        graph.createEdge(r, a);
        // The unnamed node gives r a second child.
        graph.createEdge(r, node(30, 30));
        final NodeMap ids = graph.createNodeMap();
        final NodeMap parents = graph.createNodeMap();
        final NodeMap groups = graph.createNodeMap();
        ids.set(g, "g");
        // Only a has g as parent.
        parents.set(a, "g");
        groups.setBool(g, true);
        graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
        // a label 20 right of a
        final NodeLabelLayout label = new NodeLabelLayout();
        label.setOrientedBox(new OrientedBox(50, 10, 20, 10));
        graph.getLabelFactory().addNodeLabelLayout(a, label);
        final GenericTreeLayouter layouter = new GenericTreeLayouter();
        layouter.setNodeLabelingEnabled(true);
        layouter.doLayout(graph);

        final RectD box = label.getOrientedBox().getBoundingBox();
        assertEquals(graph.getX(a) + 50, box.x, 1e-9);
        assertEquals(graph.getY(a) + 10, box.y, 1e-9);
        // 70 wide is the label's offset of 50 plus its width of 20; 30 high is a's own height,
        // since the label spans 10 to 20 inside it.
        assertEquals(new RectD(graph.getX(a), graph.getY(a), 70, 30), graph.getRectangle(g));
    }

    @Test
    public void reversedEdgesLayOutEqualSiblingsTogether() {
        // a and b share their parent and their child: a tree once they are taken as one
        final Node r = node(40, 30);
        final Node a = node(30, 30);
        final Node b = node(30, 30);
        final Node c = node(30, 30);
        final Node d = node(20, 20);
        graph.createEdge(r, a);
        graph.createEdge(r, b);
        graph.createEdge(a, c);
        graph.createEdge(b, c);
        graph.createEdge(c, d);
        final GenericTreeLayouter layouter = new GenericTreeLayouter();
        // Without reversal the shared child c keeps this from being a tree.
        assertFalse(layouter.canLayout(graph));
        layouter.setReverseEdges(true);
        assertTrue(layouter.canLayout(graph));
        layouter.doLayout(graph);

        // Still five nodes, so any merging of a and b is undone when the layout ends.
        assertEquals(5, graph.nodeCount());
        assertEquals(graph.getY(a), graph.getY(b), 1e-9);
        // Strictly below: a's top lies beyond r's bottom.
        assertTrue(graph.getY(a) > graph.getY(r) + 30);
        assertTrue(graph.getY(c) > graph.getY(a) + 30);
        assertTrue(graph.getY(d) > graph.getY(c) + 30);
        assertNoOverlaps(graph);
    }

    @Test
    public void reversedEdgesLayOutEqualSiblingsBesideAnotherChildOfTheirParent() {
        // a and b share their parent p and their child c; s is one more child of p
        final Node p = node(30, 30);
        final Node a = node(30, 30);
        final Node b = node(30, 30);
        final Node s = node(30, 30);
        final Node c = node(30, 30);
        // An unnamed 40-by-30 node is p's parent, so p is not the root.
        graph.createEdge(node(40, 30), p);
        graph.createEdge(p, s);
        graph.createEdge(p, a);
        graph.createEdge(p, b);
        graph.createEdge(a, c);
        graph.createEdge(b, c);
        final GenericTreeLayouter layouter = new GenericTreeLayouter();
        layouter.setReverseEdges(true);
        layouter.doLayout(graph);

        assertEquals(6, graph.nodeCount());
        assertEquals(graph.getY(a), graph.getY(b), 1e-9);
        // s sits on the same level as the merged siblings a and b.
        assertEquals(graph.getY(a), graph.getY(s), 1e-9);
        assertTrue(graph.getY(a) > graph.getY(p) + 30);
        assertTrue(graph.getY(c) > graph.getY(a) + 30);
        assertNoOverlaps(graph);
    }
}
