/*
 * Checks where a horizontal/vertical tree layout puts nodes and bends on small trees built in one
 * GraphBase. Each test sizes its nodes with node(), may register a per-node orientation map under
 * SUBTREE_ORIENTATION, runs doLayout, and then compares coordinates with the chosen sizes and the
 * gap of 10 that the expected numbers imply. The refusal check for non-trees and the pairwise
 * overlap check are static helpers that TreeLayouterTest also imports.
 */
package dalrarel.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.GraphException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

public class HVTreeLayouterTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from an empty graph.
     */
    private final GraphBase graph = new GraphBase();

    /**
     * Only the size is set here; the location is left for the layouter to choose.
     */
    private Node node(double w, double h) {
        final Node v = graph.createNode();
        graph.setSize(v, w, h);
        return v;
    }

    @Test
    public void childrenStandInARowBelowAndRightOfTheirParent() {
        final Node root = node(30, 20);
        final Node a = node(40, 25);
        final Node b = node(50, 35);
        final Node c = node(20, 20);
        final Edge ra = graph.createEdge(root, a);
        graph.createEdge(root, b);
        graph.createEdge(a, c);
        new HVTreeLayouter().doLayout(graph);

        // both children one gap below the root, the first one gap right of it
        assertEquals(graph.getY(root) + 30, graph.getY(a), 1e-9);
        assertEquals(graph.getY(a), graph.getY(b), 1e-9);
        // The 40 is the root's width 30 plus the gap of 10, just as the 30 above is its height 20
        // plus that gap.
        assertEquals(graph.getX(root) + 40, graph.getX(a), 1e-9);
        // b is placed after the whole subtree of a
        assertTrue(graph.getX(b) >= graph.getX(c) + 20 + 10);
        assertNoOverlaps(graph);
        // the edge leaves its source's center and bends once above its target
        assertEquals(graph.getCenter(root), graph.getSourcePointAbs(ra));
        assertEquals(graph.getCenter(a), graph.getTargetPointAbs(ra));
        // The one bend sits at a's center x and the root's center y, so the path runs across first
        // and then down.
        assertEquals(new PointD(graph.getCenterX(a), graph.getCenterY(root)), graph.getLayout(ra).getPoint(0));
    }

    @Test
    public void verticalSubtreePutsChildrenInAColumn() {
        final Node root = node(30, 20);
        final Node a = node(40, 25);
        final Node b = node(50, 35);
        graph.createEdge(root, a);
        graph.createEdge(root, b);
        final NodeMap styles = graph.createNodeMap();
        styles.set(root, HVTreeLayouter.VERTICAL_SUBTREE);
        styles.set(a, HVTreeLayouter.HORIZONTAL_SUBTREE);
        styles.set(b, HVTreeLayouter.HORIZONTAL_SUBTREE);
        // Registering the map under SUBTREE_ORIENTATION is what lets doLayout read these per-node
        // values.
        graph.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, styles);
        new HVTreeLayouter().doLayout(graph);

        assertEquals(graph.getX(root) + 40, graph.getX(a), 1e-9);
        assertEquals(graph.getX(a), graph.getX(b), 1e-9);
        // b follows a in the column, a's height 25 plus the gap 10 further down.
        assertEquals(graph.getY(a) + 25 + 10, graph.getY(b), 1e-9);
        assertNoOverlaps(graph);
    }

    @Test
    public void nodesTheOrientationProviderLeavesOutAreHorizontal() {
        final Node root = node(30, 20);
        final Node a = node(40, 25);
        final Node b = node(50, 35);
        final Node c = node(20, 20);
        graph.createEdge(root, a);
        graph.createEdge(root, b);
        graph.createEdge(a, c);
        final NodeMap styles = graph.createNodeMap();
        styles.set(root, HVTreeLayouter.VERTICAL_SUBTREE);
        graph.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, styles);
        new HVTreeLayouter().doLayout(graph);

        // The root is vertical, so its children share one x. a is missing from the map, so it lays
        // out its child c as in the first test: c sits a's height 25 plus the gap below a, and a's
        // width 40 plus the gap to the right of it.
        assertEquals(graph.getX(a), graph.getX(b), 1e-9);
        assertEquals(graph.getY(a) + 25 + 10, graph.getY(c), 1e-9);
        assertEquals(graph.getX(a) + 40 + 10, graph.getX(c), 1e-9);
        assertNoOverlaps(graph);
    }

    @Test
    public void edgeAgainstTheTreeKeepsItsDirectionAndPath() {
        final Node root = node(30, 30);
        final Node a = node(30, 30);
        final Node b = node(30, 30);
        graph.createEdge(root, a);
        // a already has root as its parent, so this second edge into a runs against the tree.
        // After layout b is expected below a, while the edge object still points from b to a.
        final Edge back = graph.createEdge(b, a);
        new HVTreeLayouter().doLayout(graph);

        assertSame(b, back.source());
        assertSame(a, back.target());
        assertTrue(graph.getY(b) > graph.getY(a));
        // the path runs from b up to a: its bend is level with a's center, above b's
        final PointD bend = graph.getLayout(back).getPoint(0);
        assertEquals(graph.getCenterX(b), bend.x, 1e-9);
        assertEquals(graph.getCenterY(a), bend.y, 1e-9);
        assertEquals(graph.getCenter(b), graph.getSourcePointAbs(back));
    }

    @Test
    public void graphThatIsNoTreeIsRefused() {
        final Node a = node(30, 30);
        final Node b = node(30, 30);
        final Node c = node(30, 30);
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        graph.createEdge(c, a);
        // A three-node cycle has no root, so both canLayout and doLayout must reject it.
        assertRefused(new HVTreeLayouter(), graph);
    }

    @Test
    public void emptyGraphIsLeftAsItIs() {
        // Neither layouter may throw on a graph without nodes.
        new HVTreeLayouter().doLayout(graph);
        new TreeLayouter().doLayout(graph);
        assertEquals(0, graph.nodeCount());
    }

    /** The layouter refuses the graph as no tree, before and when it runs. */
    static void assertRefused(Layouter layouter, LayoutGraph graph) {
        assertFalse(layouter.canLayout(graph));
        try {
            layouter.doLayout(graph);
            // This line is reached only if doLayout returned normally, which turns a missing
            // exception into a failure.
            fail();
        } catch (GraphException e) {
            assertEquals("Graph is not a tree", e.getMessage());
        }
    }

    static void assertNoOverlaps(LayoutGraph graph) {
        // Every unordered pair is compared once, with j starting past i, so n nodes take n(n-1)/2
        // rectangle tests.
        final Node[] nodes = graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                assertFalse(graph.getRectangle(nodes[i]).intersects(graph.getRectangle(nodes[j])));
            }
        }
    }
}
