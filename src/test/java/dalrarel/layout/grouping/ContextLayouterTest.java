/*
 * Exercises ContextLayouter on GroupingTestGraph, where G1 holds a and G2, G2 holds b and c, and r
 * stands outside. The expected numbers follow from the 30 x 30 node boxes and from HVTreeLayouter
 * putting a child one 40 gap below and right of its parent, so a group holding such a pair
 * measures 70 x 70. Besides positions, the tests check that edges crossing group borders end at
 * their own nodes again and that the data providers on the graph are the same objects after the
 * layout.
 */
package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.tree.HVTreeLayouter;

public class ContextLayouterTest {
    private final GroupingTestGraph g = new GroupingTestGraph();

    @Test
    public void eachGroupIsLaidOutAloneAndFittedAroundItsContent() {
        final Edge ra = g.createEdge(g.r, g.a);
        g.createEdge(g.a, g.b);
        g.createEdge(g.b, g.c);
        final NodeMap ids = g.ids;
        // ids is captured before the layout so the identity check at the end can show that the
        // same map was put back.
        new ContextLayouter(new HVTreeLayouter()).doLayout(g);

        // G2's content is a tree of its own: c one gap below and right of b
        assertEquals(g.getX(g.b) + 40, g.getX(g.c), 1e-9);
        assertEquals(g.getY(g.b) + 40, g.getY(g.c), 1e-9);
        // 70 is the gap of 40 plus c's width of 30, so G2 fits b and c with no insets.
        assertEquals(new Rectangle2D.Double(g.getX(g.b), g.getY(g.b), 70, 70), g.getRectangle2D(g.g2));
        assertTrue(g.encloses(g.g1, g.a) && g.encloses(g.g1, g.g2));
        assertFalse(g.overlap(g.a, g.g2) || g.overlap(g.r, g.g1));
        // the edges that cross group borders end at their own nodes again, not at the groups
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertTrue(g.getRectangle(ec.edge().source()).contains(g.getSourcePointAbs(ec.edge())));
            assertTrue(g.getRectangle(ec.edge().target()).contains(g.getTargetPointAbs(ec.edge())));
        }
        assertSame(g.a, ra.target());
        // the grouping providers are back
        assertSame(ids, g.getDataProvider(LayoutDataKeys.NODE_ID_KEY));
    }

    @Test
    public void edgeIntoANestedGroupKeepsTheCoresRoute() {
        g.createEdge(g.a, g.b);
        g.createEdge(g.b, g.c);
        // rb starts outside G1 and ends at b inside G2, so it crosses two group borders.
        final Edge rb = g.createEdge(g.r, g.b);
        new ContextLayouter(new HVTreeLayouter()).doLayout(g);

        // out of r's center, bending above b, into b's center
        assertEquals(Arrays.asList(g.getCenter(g.r), new PointD(g.getCenterX(g.b), g.getCenterY(g.r)), g.getCenter(g.b)),
                g.getPathList(rb));
    }

    @Test
    public void contentOfAGroupWithTheNoOpLayouterMovesWithItsGroup() {
        g.createEdge(g.r, g.a);
        g.createEdge(g.a, g.g2);
        g.setLocation(g.b, 300, 200);
        // c is drawn 50 left of and 60 below b.
        g.setLocation(g.c, 250, 260);
        final NodeMap layouters = g.createNodeMap();
        layouters.set(g.g1, new HVTreeLayouter());
        // noOpLayouter on G2 leaves b and c where they were drawn, while G1's content gets a tree
        // layout.
        layouters.set(g.g2, ContextLayouter.noOpLayouter);
        g.addDataProvider(ContextLayouter.GROUP_NODE_LAYOUTER_KEY, layouters);
        new ContextLayouter(new HVTreeLayouter()).doLayout(g);

        // b and c keep their places relative to each other and to their group's box
        assertEquals(g.getX(g.b) - 50, g.getX(g.c), 1e-9);
        assertEquals(g.getY(g.b) + 60, g.getY(g.c), 1e-9);
        // The box starts at c's x and b's y, the leftmost and topmost content; 80 is the 50 offset
        // plus c's width and 90 the 60 offset plus c's height.
        assertEquals(new Rectangle2D.Double(g.getX(g.c), g.getY(g.b), 80, 90), g.getRectangle2D(g.g2));
        assertTrue(g.encloses(g.g1, g.g2));
        // G2 was placed by G1's tree layout, one gap below and right of a
        assertEquals(g.getX(g.a) + 40, g.getX(g.g2), 1e-9);
        assertSame(layouters, g.getDataProvider(ContextLayouter.GROUP_NODE_LAYOUTER_KEY));
    }

    @Test
    public void withoutCoreOnlyTheGroupsAreFittedWithTheirInsets() {
        g.setLocation(g.a, 0, 100);
        g.setLocation(g.b, 100, 100);
        g.setLocation(g.c, 140, 150);
        final NodeMap insets = g.createNodeMap();
        insets.set(g.g1, new DoubleInsets(5, 5, 5, 5));
        insets.set(g.g2, new DoubleInsets(20, 1, 2, 3));
        // In the expected box below, G2's insets act as top 20, left 1, bottom 2 and right 3.
        g.addDataProvider(LayoutDataKeys.NODE_INSETS, insets);
        // the form GenericTreeLayouter and SeriesParallelLayouter use
        final ContextLayouter cl = new ContextLayouter(ContextLayouter.DEFAULT_MODE);
        cl.setAdjustBounds(false);
        cl.setBoundsCalculator(new NodeBoundsCalculator());
        cl.doLayout(g);

        // b and c span x 100 to 170 and y 100 to 180; adding left 1, top 20, right 3 and bottom 2
        // gives (99, 80, 74, 102). G1 then adds 5 on every side of a and G2: x -5 to 178 and y 75
        // to 187.
        assertEquals(new Rectangle2D.Double(99, 80, 74, 102), g.getRectangle2D(g.g2));
        assertEquals(new Rectangle2D.Double(-5, 75, 183, 112), g.getRectangle2D(g.g1));
        // c keeps its drawn box: without a core layouter the plain nodes stay.
        assertEquals(new Rectangle2D.Double(140, 150, 30, 30), g.getRectangle2D(g.c));
    }
}
