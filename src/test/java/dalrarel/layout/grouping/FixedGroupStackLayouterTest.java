/*
 * Tests FixedGroupStackLayouter on GroupingTestGraph plus a top-level node d. Each group's content
 * is laid out as a layer of its own, inner groups first, and the group is sized to it before its
 * parent's layer is laid out. The constructor's edges stay within one group level, unless a test
 * adds one across a border.
 */
package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.tree.HVTreeLayouter;

public class FixedGroupStackLayouterTest {
    private final GroupingTestGraph g = new GroupingTestGraph();
    private final Node d = g.node("d", null, false);

    public FixedGroupStackLayouterTest() {
        // r-d and r-G1 at the top, a-G2 inside G1 and b-c inside G2: no edge crosses a group
        // border.
        g.createEdge(g.r, d);
        g.createEdge(g.r, g.g1);
        g.createEdge(g.a, g.g2);
        g.createEdge(g.b, g.c);
    }

    @Test
    public void eachGroupIsALayerOfItsOwnMovedIntoItsGroup() {
        new FixedGroupStackLayouter(new HVTreeLayouter()).doLayout(g);

        // G2's layer: b and c as a tree, G2 sized to them
        assertEquals(new PointD(g.getX(g.b) + 40, g.getY(g.b) + 40), g.getLocation(g.c));
        assertEquals(new Rectangle2D.Double(g.getX(g.b), g.getY(g.b), 70, 70), g.getRectangle2D(g.g2));
        // G1's layer: a and G2, G2 one gap below and right of a
        assertEquals(new PointD(g.getX(g.a) + 40, g.getY(g.a) + 40), g.getLocation(g.g2));
        // 110 is the 40 gap plus G2's 70.
        assertEquals(new Rectangle2D.Double(g.getX(g.a), g.getY(g.a), 110, 110), g.getRectangle2D(g.g1));
        // the top level: r with d and G1 in a row below it
        assertEquals(g.getY(d), g.getY(g.g1), 1e-9);
        assertFalse(g.overlap(g.r, g.g1) || g.overlap(d, g.g1));
    }

    @Test
    public void onAGridGroupCentersAndLayersSnapToIt() {
        g.setSize(g.c, 35, 30);
        final FixedGroupStackLayouter stacker = new FixedGroupStackLayouter(new HVTreeLayouter());
        // Grid cells of 20, which put G2's center on (40, 40) in the check below.
        stacker.setGridSize(20);
        stacker.doLayout(g);

        // G2's content is 75 x 70, centered at (37.5, 35) in its layer: the box grows by 5 and 10
        // to the right and down, so that its center lies on the grid at (40, 40)
        assertEquals(new Rectangle2D.Double(g.getX(g.b), g.getY(g.b), 80, 80), g.getRectangle2D(g.g2));
        assertTrue(g.encloses(g.g1, g.g2) && g.encloses(g.g2, g.c));
    }

    @Test
    public void aGroupWithAnEdgeAcrossItsBorderStaysInItsParentsLayer() {
        // This edge enters G2 from a, so G2's content cannot be laid out apart from G1's.
        g.createEdge(g.a, g.b);
        new FixedGroupStackLayouter(new HVTreeLayouter()).doLayout(g);

        // G2 was laid out as a plain node among a, b and c, and not fitted to b and c
        assertEquals(new Rectangle2D.Double(g.getX(g.a) + 40, g.getY(g.a) + 40, 30, 30), g.getRectangle2D(g.g2));
        assertFalse(g.encloses(g.g2, g.b));
        assertTrue(g.encloses(g.g1, g.b) && g.encloses(g.g1, g.c) && g.encloses(g.g1, g.g2));
    }
}
