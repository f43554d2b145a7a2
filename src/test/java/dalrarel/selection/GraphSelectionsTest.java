/*
 * Tests the GraphSelections helpers on a Graph2DView that holds nodes u, v and w and one edge e
 * from u to v. The tests check four things: selecting a node carries the bends of its edges along,
 * setSelected and isSelected act by item type, the data maps read and write the view's live
 * selection, and a SelectionStateListener batches its updates inside pre/post event blocks. Two
 * tests build a HierarchyModel over the same view to check what collectBoundary gathers for group
 * nodes.
 */
package dalrarel.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.hierarchy.tree.HierarchyModel;

public class GraphSelectionsTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts from this fresh view
     * with nothing selected and e as its only edge.
     */
    final Graph2DView view = new Graph2DView();
    final Node u = view.createNode();
    final Node v = view.createNode();
    final Node w = view.createNode();
    final Edge e = view.createEdge(u, v);

    /**
     * Gives the item the bend cursor of the edge's realizer currently points at. The tests call it
     * only after adding one point, so it names that edge's only bend.
     */
    Object bend(Edge edge) {
        return view.getRealizer(edge).bends().current();
    }

    @Test
    public void selectingNodesTakesTheBendsOfTheirEdgesAlong() {
        // One bend at (10, 10) gives bend(e) an item to return and gives the node selection a bend
        // to carry along.
        view.getRealizer(e).addPoint(10, 10);
        GraphSelections.selectNode(view, u);
        assertTrue(view.isSelected(u));
        // The bend of u's edge was selected with u, but the edge itself was not, as the next line
        // shows.
        assertTrue(GraphSelections.isSelected(view, bend(e)));
        assertTrue(GraphSelections.noEdgesSelected(view));
        // the bend goes with either end, even if the other end stays selected
        GraphSelections.deselectNode(view, v);
        assertTrue(view.isSelected(u));
        assertFalse(view.isSelected(bend(e)));
        // selectAll brings back v, w and the bend that deselecting v cleared.
        GraphSelections.selectAll(view);
        assertTrue(view.isSelected(v) && view.isSelected(w) && view.isSelected(bend(e)));
        GraphSelections.deselectNode(view, u);
        GraphSelections.deselectNode(view, v);
        GraphSelections.deselectNode(view, w);
        // noNodesSelected holds only once all three nodes are deselected one by one.
        assertTrue(GraphSelections.noNodesSelected(view));

        // items by type; anything else is never selected
        final NodeLabel label = view.getRealizer(w).getLabel();
        // setSelected is given a label, an edge and a plain String. Only the first two take
        // effect; the String and null never report as selected.
        GraphSelections.setSelected(view, label, true);
        GraphSelections.setSelected(view, e, true);
        GraphSelections.setSelected(view, "w", true);
        assertTrue(GraphSelections.isSelected(view, label));
        assertFalse(GraphSelections.noEdgesSelected(view));
        assertFalse(GraphSelections.isSelected(view, "w"));
        assertFalse(GraphSelections.isSelected(view, null));
    }

    @Test
    public void mapsReadAndWriteTheLiveSelection() {
        final DataProvider selected = GraphSelections.createDataMap(view);
        GraphSelections.createEdgeMap(view).setBool(e, true);
        assertTrue(view.isSelected(e));
        assertTrue(selected.getBool(e));
        assertFalse(selected.getBool(u));
        GraphSelections.createNodeMap(view).set(u, Boolean.TRUE);
        assertEquals(Boolean.TRUE, selected.get(u));
        // A key that is not a graph item gives null, false and 0 from the three getters; nothing
        // throws.
        assertNull(selected.get("u"));
        assertFalse(selected.getBool("u"));
        assertEquals(0, selected.getInt("u"));
    }

    /**
     * Counts calls to updateSelectionState. The test registers it both as a graph listener and as
     * a selection listener, so node changes and selection changes both reach it.
     */
    static class Counter extends GraphSelections.SelectionStateListener {
        int updates;

        protected void updateSelectionState(Graph2DView view) {
            updates++;
        }
    }

    @Test
    public void stateListenerUpdatesOnceAtTheEndOfABlock() {
        final Counter counter = new Counter();
        view.addGraphListener(counter);
        view.addGraph2DSelectionListener(counter);
        // Outside any block, one selection change causes one update at once.
        view.setSelected(u, true);
        assertEquals(1, counter.updates);

        // The blocks nest two deep. The selection change and the new node cause no update until
        // the outer firePostEvent, so the inner one leaves the count at 1.
        view.firePreEvent();
        view.firePreEvent();
        view.setSelected(v, true);
        view.createNode();
        view.firePostEvent();
        assertEquals(1, counter.updates);
        view.firePostEvent();
        assertEquals(2, counter.updates);
        // a block without changes, and an edge change, leave the state alone
        view.firePreEvent();
        view.firePostEvent();
        view.reverseEdge(e);
        assertEquals(2, counter.updates);
        // Removing a node outside a block counts as a change, unlike reversing an edge.
        view.removeNode(w);
        assertEquals(3, counter.updates);
    }

    @Test
    public void boundaryOfASelectionInGroups() {
        // u and v go into the group and w stays outside, so the edge from u to w created below
        // crosses the group's border.
        final HierarchyModel model = new HierarchyModel(view);
        final Node group = model.createGroupNode(view);
        model.moveNodes(new NodeList(new Node[] {u, v}), group);
        view.getRealizer(e).addPoint(10, 10);
        // an edge that leaves the group keeps its bends out of the boundary
        view.getRealizer(view.createEdge(u, w)).addPoint(5, 5);
        final NodeList members = new NodeList();
        final NodeList boundary = new NodeList();
        final BendList bends = new BendList();

        view.setSelected(u, true);
        // With only member u selected, the boundary is its enclosing group. No members or bends
        // are collected.
        GraphSelections.collectBoundary(view, members, boundary, bends);
        assertEquals(Arrays.asList(group), boundary);
        assertTrue(members.isEmpty() && bends.isEmpty());

        view.setSelected(u, false);
        view.setSelected(group, true);
        // The lists are reused, so boundary is emptied before the second call. members and bends
        // were still empty.
        boundary.clear();
        GraphSelections.collectBoundary(view, members, boundary, bends);
        // Selecting the group yields its members in the order u, v, plus the bend of e, which
        // stays inside the group. The bend at (5, 5) on the crossing edge is left out.
        assertEquals(Arrays.asList(u, v), members);
        assertEquals(Arrays.asList(bend(e)), bends);
        assertTrue(boundary.isEmpty());
    }

    @Test
    public void aSelectedGroupAndItsSelectedMemberGiveEachBendOnce() {
        final HierarchyModel model = new HierarchyModel(view);
        final Node group = model.createGroupNode(view);
        // created after the group, so the walk up from it comes to the group after the group's visit
        final Node b = view.createNode();
        model.moveNodes(new NodeList(new Node[] {u, v, b}), group);
        view.getRealizer(e).addPoint(10, 10);
        view.setSelected(group, true);
        view.setSelected(b, true);
        final BendList bends = new BendList();
        // Both the group and its member b are selected, yet e's single bend appears in the list
        // only once.
        GraphSelections.collectBoundary(view, new NodeList(), new NodeList(), bends);
        assertEquals(Arrays.asList(bend(e)), bends);
    }
}
