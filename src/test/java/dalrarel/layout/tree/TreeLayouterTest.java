/*
 * Checks TreeLayouter on a root with an inner child a and a leaf b, where a carries a few leaves.
 * The tests cover the default row placement with channel-routed edges, two leaf policies, and
 * refusal of a graph in which two siblings share a child. In the default case the expected
 * coordinates come from the node sizes, a gap of 40 between rows and 20 between siblings.
 */
package dalrarel.layout.tree;

import static dalrarel.layout.tree.HVTreeLayouterTest.assertNoOverlaps;
import static dalrarel.layout.tree.HVTreeLayouterTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;

public class TreeLayouterTest {
    private final GraphBase graph = new GraphBase();
    /**
     * These fields are set by tree(), which the policy test calls twice, clearing the graph in
     * between.
     */
    private Node root;
    private Node a;
    private Node b;

    /** A root with an inner child a and a leaf b; a has the given number of leaves, 20 x 20 each. */
    private Node[] tree(int leaves) {
        root = node(40, 30);
        a = node(30, 30);
        b = node(50, 20);
        graph.createEdge(root, a);
        graph.createEdge(root, b);
        final Node[] l = new Node[leaves];
        for (int i = 0; i < leaves; i++) {
            l[i] = node(20, 20);
            graph.createEdge(a, l[i]);
        }
        return l;
    }

    private Node node(double w, double h) {
        final Node v = graph.createNode();
        graph.setSize(v, w, h);
        return v;
    }

    @Test
    public void defaultPutsChildrenInRowsWithEdgesThroughAChannel() {
        final Node[] l = tree(2);
        // The root's second out edge is expected to be the one to b, since tree() creates it
        // second.
        final Edge rb = root.firstOutEdge().nextOutEdge();
        new TreeLayouter().doLayout(graph);

        // the root centred over its children's subtrees, rows 40 below, siblings 20 apart
        assertEquals(graph.getY(root) + 70, graph.getY(a), 1e-9);
        assertEquals(graph.getY(a), graph.getY(b), 1e-9);
        // The leaves sit a's height 30 plus the gap 40 below a, and neighbouring leaves are 20
        // wide plus 20 apart.
        assertEquals(graph.getY(a) + 70, graph.getY(l[0]), 1e-9);
        assertEquals(graph.getX(l[0]) + 40, graph.getX(l[1]), 1e-9);
        // Centering means the root's center x equals the middle of the span from l[0]'s left edge
        // to b's right edge, b being 50 wide.
        assertEquals(graph.getCenterX(root), (graph.getX(l[0]) + graph.getX(b) + 50) / 2, 1e-9);
        assertNoOverlaps(graph);
        // down from the root's center to the channel halfway, across, and down to b's center
        assertEquals(2, graph.getLayout(rb).pointCount());
        // The channel lies at the root's bottom plus half the gap: 30 + 20 = 50 below its top.
        assertEquals(new PointD(graph.getCenterX(root), graph.getY(root) + 50), graph.getLayout(rb).getPoint(0));
        assertEquals(new PointD(graph.getCenterX(b), graph.getY(root) + 50), graph.getLayout(rb).getPoint(1));
    }

    @Test
    public void policiesPlaceLeafChildrenDifferently() {
        // POLICY_2: two leaves in a column right of their parent, the first level with it
        Node[] l = tree(2);
        TreeLayouter layouter = new TreeLayouter();
        layouter.setPolicy(TreeLayouter.POLICY_2);
        layouter.doLayout(graph);
        // Under POLICY_2 the column starts a's width 30 plus 40 to the right of a, and the second
        // leaf sits the first's height 20 plus 40 below it.
        assertEquals(graph.getX(a) + 30 + 40, graph.getX(l[0]), 1e-9);
        assertEquals(graph.getX(l[0]), graph.getX(l[1]), 1e-9);
        assertEquals(graph.getY(a), graph.getY(l[0]), 1e-9);
        assertEquals(graph.getY(l[0]) + 20 + 40, graph.getY(l[1]), 1e-9);
        assertNoOverlaps(graph);

        // POLICY_3 with more than two leaves: two columns below the parent, alternately left and right
        graph.clear();
        l = tree(3);
        layouter = new TreeLayouter();
        layouter.setPolicy(TreeLayouter.POLICY_3);
        layouter.doLayout(graph);
        // Under POLICY_3 the first and second leaves flank a's center with 10 on each side, and
        // the third goes under the first, 20 high plus 20 below.
        assertEquals(graph.getCenterX(a) - 10, graph.getX(l[0]) + 20, 1e-9);
        assertEquals(graph.getCenterX(a) + 10, graph.getX(l[1]), 1e-9);
        assertEquals(graph.getX(l[0]), graph.getX(l[2]), 1e-9);
        assertEquals(graph.getY(a) + 30 + 40, graph.getY(l[0]), 1e-9);
        assertEquals(graph.getY(l[0]), graph.getY(l[1]), 1e-9);
        assertEquals(graph.getY(l[0]) + 20 + 20, graph.getY(l[2]), 1e-9);
        assertNoOverlaps(graph);
    }

    @Test
    public void graphThatIsNoTreeIsRefusedUnlessEqualSiblingsMakeIt() {
        // a and b share their parent and their child
        final Node r = node(40, 30);
        final Node x = node(30, 30);
        final Node y = node(30, 30);
        final Node c = node(30, 30);
        graph.createEdge(r, x);
        graph.createEdge(r, y);
        graph.createEdge(x, c);
        graph.createEdge(y, c);
        final TreeLayouter layouter = new TreeLayouter();
        // The diamond r, x, y, c gives c two parents, so the default setup rejects it.
        assertRefused(layouter, graph);
        // without the group placer, the reverse-edge path takes it
        layouter.setGroupNodeHidingEnabled2(false);
        assertTrue(layouter.canLayout(graph));
        layouter.doLayout(graph);
        assertEquals(graph.getY(x), graph.getY(y), 1e-9);
        // c ends up in a lower row than x and y, more than x's height of 30 below x.
        assertTrue(graph.getY(c) > graph.getY(x) + 30);
        assertNoOverlaps(graph);
    }
}
