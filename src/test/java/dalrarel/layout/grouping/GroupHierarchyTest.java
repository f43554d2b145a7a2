/*
 * Tests GroupHierarchy's queries on GroupingTestGraph: which edges cross a group's border going in
 * and going out, which node directly inside a group holds a given node, lowest common ancestors,
 * the post order of groups, and whether a graph has any nesting.
 */
package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.NodeCursor;

public class GroupHierarchyTest {
    private final GroupingTestGraph g = new GroupingTestGraph();

    @Test
    public void edgesAcrossAGroupBorderAreFoundEvenWhileTheContentIsHidden() {
        final Edge ra = g.createEdge(g.r, g.a);
        final Edge ab = g.createEdge(g.a, g.b);
        final Edge cr = g.createEdge(g.c, g.r);
        g.createEdge(g.b, g.c);
        // The hierarchy is built before b and c are hidden, and its edge queries still report
        // edges at the hidden nodes.
        final GroupHierarchy h = new GroupHierarchy(g);
        g.hide(g.b);
        g.hide(g.c);

        // ab enters G2, cr leaves both G2 and G1, and bc stays inside G2; ab does not cross G1's
        // border since a is inside G1.
        assertEquals(Arrays.asList(ab), h.getEdgesGoingIn(g.g2));
        assertEquals(Arrays.asList(cr), h.getEdgesGoingOut(g.g2));
        assertEquals(Arrays.asList(ra), h.getEdgesGoingIn(g.g1));
        assertEquals(Arrays.asList(cr), h.getEdgesGoingOut(g.g1));
        // ContextLayouter names them from their outer ends
        assertEquals(Arrays.asList(ab), h.outEdges(g.g2));
        assertTrue(h.getEdgesGoingIn(h.getRoot()).isEmpty());
    }

    @Test
    public void groupsAroundNodes() {
        final GroupHierarchy h = new GroupHierarchy(g);
        // the node directly inside a group that holds a node
        assertSame(g.g2, h.commonGroup(g.c, g.g1));
        // With null, the outermost group holding c is returned, here G1.
        assertSame(g.g1, h.commonGroup(g.c, null));
        // r is not inside G1, and a group does not hold itself.
        assertNull(h.commonGroup(g.r, g.g1));
        assertNull(h.commonGroup(g.g1, g.g1));
        // the innermost group holding both nodes
        assertSame(g.g2, h.getLowestCommonAncestor(g.b, g.c));
        assertSame(g.g1, h.getLowestCommonAncestor(g.g2, g.b));
        assertNull(h.getLowestCommonAncestor(g.r, g.c));
        // inner groups before outer ones, and groups without content left out
        g.node("empty", g.g1, true);
        assertEquals(Arrays.asList(g.g2, g.g1), new GroupHierarchy(g).postOrder(null));
        assertFalse(GroupHierarchy.isFlat(g));
        // With every parent id cleared the graph counts as flat, though the group flags are still
        // set.
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            g.parents.set(nc.node(), null);
        }
        assertTrue(GroupHierarchy.isFlat(g));
    }
}
