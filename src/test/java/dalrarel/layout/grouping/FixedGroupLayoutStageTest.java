/*
 * Tests FixedGroupLayoutStage, which hands the core layouter a graph where fixed groups stand in
 * for their content, then shifts that content rigidly by the distance its group moved. drawGroups
 * sets up the drawing before the stage runs, and assertMovedBy compares final locations against
 * those drawn coordinates. The tests also check that edges reconnected to a group during the core
 * go back to their original nodes and that the group flag provider is restored.
 */
package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.tree.HVTreeLayouter;

public class FixedGroupLayoutStageTest {
    private final GroupingTestGraph g = new GroupingTestGraph();

    /** Puts G1 at (90, 90) with a, G2, b and c drawn inside it. */
    private void drawGroups() {
        g.setLocation(g.g1, 90, 90);
        g.setSize(g.g1, 110, 110);
        g.setLocation(g.a, 100, 100);
        g.setLocation(g.g2, 140, 95);
        g.setSize(g.g2, 50, 95);
        g.setLocation(g.b, 150, 100);
        g.setLocation(g.c, 150, 150);
    }

    /** Asserts that a, G2, b and c (as drawn) or the last ones of them moved by (dx, dy). */
    private void assertMovedBy(double dx, double dy, int from) {
        final Node[] nodes = {g.a, g.g2, g.b, g.c};
        // These rows must match the locations set in drawGroups, in the order of nodes.
        final double[][] drawn = {{100, 100}, {140, 95}, {150, 100}, {150, 150}};
        // Starting at from skips the first nodes, so from = 1 leaves a out.
        for (int i = from; i < nodes.length; i++) {
            assertEquals(new PointD(drawn[i][0] + dx, drawn[i][1] + dy), g.getLocation(nodes[i]));
        }
    }

    @Test
    public void fixedContentMovesRigidlyWithItsGroup() {
        drawGroups();
        final Edge ra = g.createEdge(g.r, g.a);
        g.createEdge(g.a, g.b);
        final Edge bc = g.createEdge(g.b, g.c);
        // The bend at (165, 140) checks that bends of inner edges move with the content: after the
        // shift of -50 it is at (115, 90).
        g.getLayout(bc).addPoint(165, 140);
        // A port offset of (5, 5) at a, which is back at the center once ra is reconnected.
        g.setTargetPointRel(ra, new PointD(5, 5));
        new FixedGroupLayoutStage(new HVTreeLayouter()).doLayout(g);

        // the core saw only r and G1 and put G1 one gap below and right of r
        assertEquals(new PointD(40, 40), g.getLocation(g.g1));
        // G1 went from the drawn (90, 90) to (40, 40), so every node inside it moved by -50 in
        // both directions.
        assertMovedBy(-50, -50, 0);
        assertEquals(new PointD(115, 90), g.getLayout(bc).getPoint(0));
        // the reconnected edge is back at a, docked at its center
        assertSame(g.a, ra.target());
        assertEquals(PointD.ORIGIN, g.getTargetPointRel(ra));
        assertTrue(GroupHierarchy.hasGroups(g));
    }

    @Test
    public void onlyGroupsMarkedFixedKeepTheirContentAndStopCountingAsGroups() {
        drawGroups();
        g.createEdge(g.r, g.g1);
        g.createEdge(g.r, g.a);
        final Edge ab = g.createEdge(g.a, g.b);
        g.createEdge(g.b, g.c);
        final NodeMap fixed = g.createNodeMap();
        // Only G2 is fixed; G1 stays an ordinary group for the core.
        fixed.setBool(g.g2, true);
        g.addDataProvider(FixedGroupLayoutStage.FIXED_GROUP_NODES_KEY, fixed);
        // Captured so the test can check afterwards that the same provider is installed again.
        final DataProvider groupFlags = g.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
        // Filled by the core below: G1's group flag, G2's group flag, and whether b is part of the
        // graph the core sees.
        final boolean[] seen = new boolean[3];
        final FixedGroupLayoutStage stage = new FixedGroupLayoutStage(new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                final DataProvider flags = graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
                seen[0] = flags.getBool(g.g1);
                seen[1] = flags.getBool(g.g2);
                seen[2] = graph.contains(g.b);
                // After recording, the actual layout is still done by a tree layouter.
                new HVTreeLayouter().doLayout(graph);
            }
        });
        stage.setEdgeMode(FixedGroupLayoutStage.MODE_ROUTE);
        stage.doLayout(g);

        // during the core G1 is still a group, the fixed G2 is not, and its content is hidden
        assertTrue(seen[0]);
        assertFalse(seen[1] || seen[2]);
        // a was laid out by the core itself, so the check starts at G2 and expects G2, b and c to
        // share G2's shift from its drawn (140, 95).
        assertMovedBy(g.getX(g.g2) - 140, g.getY(g.g2) - 95, 1);
        assertSame(groupFlags, g.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY));
        // the edge into the fixed group was routed anew: straight between centers
        assertSame(g.b, ab.target());
        assertEquals(0, g.getLayout(ab).pointCount());
        assertEquals(PointD.ORIGIN, g.getTargetPointRel(ab));
    }
}
