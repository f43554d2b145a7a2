/*
 * Tests GroupAlignmentBoundsCalculator as ContextLayouter's node bounds calculator with no core
 * layouter, so only the group boxes change. A group smaller than its minimum size grows, and the
 * alignments split that growth between the two sides. The constructor puts a at (0, 100), b at
 * (100, 100) and c at (130, 100), so b and c span 60 x 30.
 */
package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;

public class GroupAlignmentBoundsCalculatorTest {
    private final GroupingTestGraph g = new GroupingTestGraph();
    /**
     * Each test configures this shared calculator before fitGroups hands it to the layouter.
     */
    private final GroupAlignmentBoundsCalculator calculator = new GroupAlignmentBoundsCalculator();

    public GroupAlignmentBoundsCalculatorTest() {
        g.setLocation(g.a, 0, 100);
        g.setLocation(g.b, 100, 100);
        g.setLocation(g.c, 130, 100);
    }

    private void fitGroups() {
        final ContextLayouter cl = new ContextLayouter(ContextLayouter.DEFAULT_MODE);
        cl.setNodeBoundsCalculator(calculator);
        cl.doLayout(g);
    }

    @Test
    public void groupsGrowToTheirMinimumSizeAsAligned() {
        final NodeMap sizes = g.createNodeMap();
        // Only G2 gets a stored minimum size.
        sizes.set(g.g2, new Dimension2D(100, 40));
        g.addDataProvider(LayoutDataKeys.MINIMUM_SIZE_KEY, sizes);
        // With 0.25, a quarter of the extra 40 of width, that is 10, goes left; the y alignment
        // keeps its 0.5 default.
        calculator.setXAlignment(0.25);
        fitGroups();

        // b and c span 60 x 30: of the 40 added to the width 10 go left, of the 10 added to the
        // height 5 go up
        assertEquals(new Rectangle2D.Double(90, 95, 100, 40), g.getRectangle2D(g.g2));
        // G1 has no minimum size and fits a and the grown G2
        assertEquals(new Rectangle2D.Double(0, 95, 190, 40), g.getRectangle2D(g.g1));
    }

    @Test
    public void theFallbackSizeOnlyEverEnlarges() {
        // The fallback for groups without a stored size: 50 is below the content width of 60, so
        // only the height grows.
        calculator.setMinimumSize(new Dimension2D(50, 200));
        calculator.setYAlignment(1);
        fitGroups();

        // no group has a stored size: both keep their width and grow upwards to 200
        assertEquals(new Rectangle2D.Double(100, -70, 60, 200), g.getRectangle2D(g.g2));
        assertEquals(new Rectangle2D.Double(0, -70, 160, 200), g.getRectangle2D(g.g1));
    }

    @Test
    public void alignmentsOutsideZeroToOneAreRejected() {
        // NaN fails the range check as well.
        final double[] wrong = {-0.1, 1.5, Double.NaN};
        for (double alignment : wrong) {
            try {
                calculator.setXAlignment(alignment);
                fail();
            } catch (IllegalArgumentException expected) {
                // The message starts with the name of the rejected property.
                assertTrue(expected.getMessage().startsWith("xAlignment"));
            }
            try {
                calculator.setYAlignment(alignment);
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("yAlignment"));
            }
        }
        // The rejected calls left the x alignment at its default.
        assertEquals(0.5, calculator.getXAlignment(), 0);
    }
}
