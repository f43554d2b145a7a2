/*
 * Exercises the Swing side of the hierarchy package against one shared nesting of nodes. GraphTree
 * shows a HierarchyModel with the view as root, takes folder contents from the folder's inner view
 * and takes group members from the view itself. The tests trace selection in both directions and
 * in batches, drag and drop through TreeTransferHandler, and updates that reach the tree through
 * TreeUpdateListener and HierarchyTreeModel. They also check how AutoBoundsManager swaps layout
 * data providers and group auto bounds between install and uninstall. JUnit 4 creates a fresh
 * instance for each test method, so every test builds its own graphs and moves made in one test
 * never reach another.
 */
package dalrarel.hierarchy.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

import dalrarel.core.selection.GenericNodeRealizer;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.selection.Graph2DView;
import dalrarel.selection.NodeRealizer;

/** A view with group a {a1, a2}, folder f {f1, f2} (in the view inner) and the plain node c. */
public class GraphTreeTest {
    /**
     * Fields are set up in declaration order, so the group a and the folder f exist before their
     * members are created; the labels let later asserts tell nodes apart by text.
     */
    final Graph2DView view = new Graph2DView();
    final Graph2DView inner = new Graph2DView();
    final HierarchyModel hier = new HierarchyModel(view);
    final Node a = node(hier.createGroupNode(view), "a");
    final Node a1 = node(view.createNode(), "a1");
    final Node a2 = node(view.createNode(), "a2");
    /**
     * f1 and f2 are created in inner, the graph folded into f, and the tree lists them as f's
     * children.
     */
    final Node f = node(hier.createFolderNode(view, inner), "f");
    final Node f1 = node(inner.createNode(), "f1");
    final Node f2 = node(inner.createNode(), "f2");
    final Node c = node(view.createNode(), "c");

    {
        // Runs after every field initializer above it, so a1 and a2 already exist; they are moved
        // into a but stay in view, because a group keeps its members in its own graph.
        hier.moveNodes(new NodeList(new Node[] {a1, a2}), a);
    }

    /**
     * Sets the label through the realizer of the node's own graph, cast to Graph2DView, so only
     * nodes of a view can be passed; returning n lets a field be created and labeled in one
     * expression.
     */
    static Node node(Node n, String label) {
        ((Graph2DView) n.getGraph()).getRealizer(n).getLabel().setText(label);
        return n;
    }

    /**
     * Builds the tree path of n from the ancestor path the hierarchy reports plus n itself, such
     * as view, a, a1, so it matches the paths the tree hands out.
     */
    TreePath path(Node n) {
        return new TreePath(hier.getPath(n)).pathByAddingChild(n);
    }

    /**
     * Reads the children of parent in model order through getChildCount and getChild, so the
     * result can be compared with Arrays.asList.
     */
    static List children(TreeModel model, Object parent) {
        final List result = new ArrayList();
        for (int i = 0; i < model.getChildCount(parent); i++) {
            result.add(model.getChild(parent, i));
        }
        return result;
    }

    @Test
    public void treeShowsTheNestingAndDetaches() {
        final GraphTree tree = new GraphTree(hier);
        // The view itself is the root, and its children keep creation order a, f, c.
        assertSame(view, tree.getModel().getRoot());
        assertEquals(Arrays.asList(a, f, c), children(tree.getModel(), view));
        assertEquals(Arrays.asList(a1, a2), children(tree.getModel(), a));
        assertEquals(Arrays.asList(f1, f2), children(tree.getModel(), f));
        // Only a hierarchy over a Graph2DView yields an editable tree; one over a plain Graph does
        // not.
        assertTrue(tree.isEditable());
        assertFalse(new GraphTree(new HierarchyModel(new Graph())).isEditable());

        // After detachModels the tree no longer uses a GraphTreeSelectionModel, and selecting a1
        // in the view no longer reaches the tree.
        tree.detachModels();
        assertFalse(tree.getSelectionModel() instanceof GraphTreeSelectionModel);
        view.setSelected(a1, true);
        assertEquals(0, tree.getSelectionCount());
    }

    @Test
    public void selectionFollowsBothWays() {
        // The edge and c are selected before the tree exists, so the tree must pick up that
        // selection when it is built.
        final Edge e = view.createEdge(a1, c);
        view.setSelected(e, true);
        view.setSelected(c, true);
        final GraphTree tree = new GraphTree(hier);
        // what was selected before the tree is taken over
        assertTrue(tree.isPathSelected(path(c)));

        // Adding a1 in the tree selects it in the view and clears the edge selection; removing c's
        // path then deselects c.
        tree.addSelectionPath(path(a1));
        assertTrue(view.isSelected(a1));
        assertFalse(view.isSelected(e));
        tree.removeSelectionPath(path(c));
        assertFalse(view.isSelected(c));
        // A change in inner reaches the tree under f just as a change in view does.
        inner.setSelected(f2, true);
        assertTrue(tree.isPathSelected(path(f2)));
        view.setSelected(a1, false);
        assertFalse(tree.isPathSelected(path(a1)));
    }

    @Test
    public void aNodeOfAPlainGraphCanBeSelectedInTheTree() {
        // A HierarchyModel over a plain Graph with no view still lets the tree select a node path
        // built the way path() builds one.
        final Graph plain = new Graph();
        final HierarchyModel model = new HierarchyModel(plain);
        final Node n = plain.createNode();
        final GraphTree tree = new GraphTree(model);
        final TreePath p = new TreePath(model.getPath(n)).pathByAddingChild(n);
        tree.addSelectionPath(p);
        assertTrue(tree.isPathSelected(p));
    }

    @Test
    public void aBatchOfSelectionChangesArrivesAsOne() {
        final GraphTree tree = new GraphTree(hier);
        final List events = new ArrayList();
        // List::add serves as the TreeSelectionListener, recording every event the selection model
        // fires.
        tree.getSelectionModel().addTreeSelectionListener(events::add);
        // Changes in both graphs are held back between firePreEvent and firePostEvent. c is
        // selected and then deselected, and f2 is selected and then removed, so only a1 and f1
        // remain: one event with two paths.
        view.firePreEvent();
        view.setSelected(a1, true);
        inner.setSelected(f1, true);
        inner.setSelected(f2, true);
        view.setSelected(c, true);
        view.setSelected(c, false);
        inner.removeNode(f2);
        assertEquals(0, events.size());
        view.firePostEvent();
        assertEquals(1, events.size());
        assertEquals(2, ((TreeSelectionEvent) events.get(0)).getPaths().length);
        assertTrue(tree.isPathSelected(path(a1)));
        assertTrue(tree.isPathSelected(path(f1)));
        assertFalse(tree.isPathSelected(path(c)));
    }

    /** Drops a1 on the node at the end of the path; the drop target is the tree selection. */
    boolean drop(GraphTree tree, Node n, TreePath target) {
        final TreeTransferHandler handler = new TreeTransferHandler(hier);
        // createTransferable reads the nodes to move from the current selection, so n is selected
        // first; only then is the target selected, because importData takes the drop place from
        // the selection.
        tree.setSelectionPath(path(n));
        final Transferable t = handler.createTransferable(tree);
        tree.setSelectionPath(target);
        return handler.importData(tree, t);
    }

    @Test
    public void dropMovesNodesIntoAFolderOrToTheRoot() {
        final GraphTree tree = new GraphTree(hier);
        // A TreeUpdateListener on both graphs lets the tree follow a1 as it moves from view into
        // inner.
        view.addRealizerChangeListener(new TreeUpdateListener());
        inner.addRealizerChangeListener(new TreeUpdateListener());
        tree.expandPath(path(f));
        // Dropping on the folder moves a1 into the folder's inner graph and keeps its label text.
        assertTrue(drop(tree, a1, path(f)));
        assertSame(f, hier.getParentNode(a1));
        assertSame(inner, a1.getGraph());
        assertEquals("a1", inner.getRealizer(a1).getLabelText());
        // f is expanded again before rows are read, and a1 is listed after f2 as the last child of
        // f.
        tree.expandPath(path(f));
        assertTrue(tree.getRowForPath(path(a1)) > tree.getRowForPath(path(f2)));
        // a nested target stands for its parent
        drop(tree, c, path(f1));
        assertSame(f, hier.getParentNode(c));
        // A path made of the root alone drops a1 out of every parent and back into view.
        drop(tree, a1, new TreePath(view));
        assertNull(hier.getParentNode(a1));
        assertSame(view, a1.getGraph());
    }

    @Test
    public void dropOnAGroupOrItsMemberMovesIntoTheGroupAndOnAPlainNodeIsRefused() {
        final GraphTree tree = new GraphTree(hier);
        // A drop on the plain node c is refused, so a1 stays in a; the boolean result is ignored
        // here.
        drop(tree, a1, path(c));
        assertSame(a, hier.getParentNode(a1));
        // groups keep their members in their own graph
        drop(tree, c, path(a));
        assertSame(a, hier.getParentNode(c));
        // f1 leaves the folder's inner graph for view, since it now joins a group.
        drop(tree, f1, path(a2));
        assertSame(a, hier.getParentNode(f1));
        assertSame(view, f1.getGraph());
    }

    /**
     * Collects the last node of each visible row from top to bottom; children of collapsed nodes
     * are absent.
     */
    static List rows(GraphTree tree) {
        final List result = new ArrayList();
        for (int i = 0; i < tree.getRowCount(); i++) {
            result.add(tree.getPathForRow(i).getLastPathComponent());
        }
        return result;
    }

    @Test
    public void nodesCreatedOrRemovedInTheGraphsShowInTheTree() {
        final GraphTree tree = new GraphTree(hier);
        view.addRealizerChangeListener(new TreeUpdateListener());
        inner.addRealizerChangeListener(new TreeUpdateListener());
        final Node d = node(view.createNode(), "d");
        // a is expanded before and again after a1 is removed, and f is expanded after f3 is added,
        // so every current child shows: d last after c, and f3 after f2.
        tree.expandPath(path(a));
        view.removeNode(a1);
        final Node f3 = node(inner.createNode(), "f3");
        tree.expandPath(path(a));
        tree.expandPath(path(f));
        assertEquals(Arrays.asList(view, a, a2, f, f1, f2, f3, c, d), rows(tree));
    }

    @Test
    public void labelAndRealizerChangesReachTheTree() {
        final List changes = new ArrayList();
        // changes gathers the ModelChangeEvents of the hierarchy, and rows gathers the path of the
        // first child named by each treeNodesChanged event.
        hier.addModelListener(changes::add);
        final List rows = new ArrayList();
        // The tree model is built directly, without a GraphTree, so only its own events are
        // checked.
        final HierarchyTreeModel model = new HierarchyTreeModel(hier);
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                rows.add(e.getTreePath().pathByAddingChild(e.getChildren()[0]));
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
            }

            public void treeStructureChanged(TreeModelEvent e) {
            }
        });
        view.addRealizerChangeListener(new TreeUpdateListener());
        // an edited cell renames the label
        model.valueForPathChanged(path(a1), "x");
        assertEquals("x", view.getRealizer(a1).getLabelText());
        // The rename fires one NODE_CHANGED event on the hierarchy and one node change at a1's
        // path in the tree model.
        assertEquals(1, changes.size());
        assertEquals(ModelChangeEvent.NODE_CHANGED, ((ModelChangeEvent) changes.get(0)).getType());
        assertEquals(Arrays.asList(path(a1)), rows);

        // a new realizer with the same text changes nothing, unless it is a generic one
        final NodeRealizer same = new NodeRealizer();
        same.getLabel().setText("x");
        // A realizer of the same class with the same text leaves the count at one.
        view.setRealizer(a1, same);
        assertEquals(1, changes.size());
        final NodeRealizer generic = new GenericNodeRealizer(null, null);
        generic.getLabel().setText("x");
        // A GenericNodeRealizer counts as a change even with the same text.
        view.setRealizer(a1, generic);
        assertEquals(2, changes.size());
        // A fresh plain realizer replacing the generic one fires a third event, and that event
        // names a1.
        view.setRealizer(a1, new NodeRealizer());
        assertEquals(3, changes.size());
        assertSame(a1, ((ModelChangeEvent) changes.get(2)).getNode());
    }

    @Test
    public void installSwitchesAutoBoundsOffAndSwapsProvidersUntilUninstall() {
        // Group realizer with insets of 5 on every side and a size supplier of 80 by 60, which
        // later shows up as a's NODE_SIZE.
        final GenericNodeRealizer group = new GenericNodeRealizer(new DoubleInsets(5, 5, 5, 5),
                () -> new Dimension2D(80, 60));
        view.setRealizer(a, group);
        // With a1 at 0,0 and a2 at 50,40, both 30 by 30, the members span 0 to 80 across and 0 to
        // 70 down; adding insets of 5 gives -5,-5,90,80, the box asserted after install.
        view.setLocation(a2, 50, 40);
        final Edge e = view.createEdge(a1, a2);
        // A provider of the test's own under NODE_VISIBILITY, so the test can see install replace
        // it and uninstall put it back.
        final DataProvider before = new ObjectDataProvider() {
        };
        view.addDataProvider(LayoutDataKeys.NODE_VISIBILITY, before);

        final AutoBoundsManager manager = new AutoBoundsManager(view);
        manager.install();
        // install switches the group realizer's auto bounds off, and uninstall turns them back on.
        assertFalse(group.getAutoBoundsFeature().isAutoBoundsEnabled());
        // the bounds were refreshed around a1 (0,0 30x30) and a2 first
        assertEquals(new RectD(-5, -5, 90, 80), view.getRectangle(a));
        // The installed visibility provider answers true for the folder f and false for the group
        // a.
        assertTrue(view.getDataProvider(LayoutDataKeys.NODE_VISIBILITY).getBool(f));
        assertFalse(view.getDataProvider(LayoutDataKeys.NODE_VISIBILITY).getBool(a));
        assertEquals("a1", view.getDataProvider(LayoutDataKeys.NODE_LABELS).get(a1));
        assertSame(a, view.getDataProvider(LayoutDataKeys.EDGE_GROUP).get(e));
        assertSame(group.getAutoBoundsFeature().getInsets(), view.getDataProvider(LayoutDataKeys.NODE_INSETS).get(a));
        assertEquals(15, ((DoubleInsets) view.getDataProvider(LayoutDataKeys.NODE_INSETS).get(c)).top, 0);
        // a's size comes from its supplier, while c, which has no supplier, reports 0 by 0.
        assertEquals(new Dimension2D(80, 60), view.getDataProvider(LayoutDataKeys.NODE_SIZE).get(a));
        assertEquals(new Dimension2D(0, 0), view.getDataProvider(LayoutDataKeys.NODE_SIZE).get(c));

        manager.uninstall();
        assertTrue(group.getAutoBoundsFeature().isAutoBoundsEnabled());
        // uninstall restores the provider that was there before and removes the ones that had no
        // predecessor: NODE_LABELS, NODE_INSETS and NODE_SIZE.
        assertSame(before, view.getDataProvider(LayoutDataKeys.NODE_VISIBILITY));
        assertNull(view.getDataProvider(LayoutDataKeys.NODE_LABELS));
        assertNull(view.getDataProvider(LayoutDataKeys.NODE_INSETS));
        assertNull(view.getDataProvider(LayoutDataKeys.NODE_SIZE));
    }

    @Test
    public void uninstallFitsNestedGroupsAroundTheirMembers() {
        final Node h = hier.createGroupNode(view);
        final Node h1 = view.createNode();
        // h holds h1 and sits inside a, giving two nested groups that each have insets of 5.
        hier.moveNodes(new NodeList(new Node[] {h1}), h);
        hier.moveNodes(new NodeList(new Node[] {h}), a);
        view.setRealizer(a, new GenericNodeRealizer(new DoubleInsets(5, 5, 5, 5), null));
        view.setRealizer(h, new GenericNodeRealizer(new DoubleInsets(5, 5, 5, 5), null));
        final AutoBoundsManager manager = new AutoBoundsManager(view);
        manager.install();
        // h1 is moved while the manager is installed, and the asserts below check the boxes after
        // uninstall.
        view.setLocation(h1, 100, 100);
        // a comes before h, so it is switched on while h still has its old box
        manager.uninstall();
        // h fits h1 at 100,100, 30 by 30, plus 5 on each side: 95,95,40,40. a reaches from a1 at
        // 0,0 to h's right and bottom edge at 135, plus 5, so it runs from -5 to 140 and is 145
        // wide and high.
        assertEquals(new RectD(95, 95, 40, 40), view.getRectangle(h));
        assertEquals(new RectD(-5, -5, 145, 145), view.getRectangle(a));
    }

    @Test
    public void autoBoundsOffBeforeInstallStayOffAndEmptyFoldersDoNotCollapse() {
        final GenericNodeRealizer group = new GenericNodeRealizer(new DoubleInsets(5, 5, 5, 5), null);
        view.setRealizer(a, group);
        // Auto bounds are off before install, so uninstall must leave them off even though the
        // manager's own flag is set to true.
        group.getAutoBoundsFeature().setAutoBoundsEnabled(false);
        final Node empty = hier.createFolderNode(view, new Graph2DView());
        final AutoBoundsManager manager = new AutoBoundsManager(view);
        manager.setAutoBoundsEnabled(true);
        manager.install();
        // The visibility provider answers false for the folder over an empty view and true for f.
        assertFalse(view.getDataProvider(LayoutDataKeys.NODE_VISIBILITY).getBool(empty));
        assertTrue(view.getDataProvider(LayoutDataKeys.NODE_VISIBILITY).getBool(f));
        manager.uninstall();
        assertFalse(group.getAutoBoundsFeature().isAutoBoundsEnabled());

        // a view without a hierarchy is left alone
        final Graph2DView plain = new Graph2DView();
        // install on a view that has no HierarchyModel adds no NODE_INSETS provider.
        new AutoBoundsManager(plain).install();
        assertNull(plain.getDataProvider(LayoutDataKeys.NODE_INSETS));
    }
}
