/*
 * Presents a hierarchy model as a Swing TreeModel: the root object is the root graph and the tree
 * nodes are graph nodes. Every query asks the hierarchy for a fresh child list, so the tree keeps
 * no copy of its own. The model registers itself as a hierarchy listener in the constructor and
 * turns each change into a tree event until dispose removes it.
 */
package dalrarel.hierarchy.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.selection.Graph2DView;

/**
 * A tree model over a hierarchy model: the root graph at the root, each node under its parent.
 * A new value for a node of a view becomes its label text.
 */
public class HierarchyTreeModel implements TreeModel, HierarchyModel.Listener {
    private final HierarchyModel hierarchy;
    private final List listeners = new ArrayList();

    public HierarchyTreeModel(HierarchyModel hierarchy) {
        this.hierarchy = hierarchy;
        hierarchy.addModelListener(this);
    }

    /** Stops following the hierarchy model. */
    public void dispose() {
        // Until this is called, the hierarchy's listener list keeps this model, and its tree
        // listeners, reachable.
        hierarchy.removeModelListener(this);
    }

    private NodeList children(Object parent) {
        // The root graph, like any other object that is not a node, maps to null, which
        // getChildNodes reads as the top level of the root graph.
        return hierarchy.getChildNodes(parent instanceof Node ? (Node) parent : null);
    }

    public Object getRoot() {
        return hierarchy.getRootGraph();
    }

    public Object getChild(Object parent, int index) {
        return children(parent).elementAt(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        // Decided by the child count, so a group or folder with no children shows as a leaf.
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Gives -1 when child is not a child of parent.
        return children(parent).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        final Object item = path.getLastPathComponent();
        // String.valueOf turns a null value into the text "null".
        if (item instanceof Node && ((Node) item).getGraph() instanceof Graph2DView) {
            ((Graph2DView) ((Node) item).getGraph()).getRealizer((Node) item).getLabel()
                    .setText(String.valueOf(newValue));
        }
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /** A changed node changes its row; any other change rebuilds the tree. */
    public void modelChanged(ModelChangeEvent e) {
        // A copy is iterated, so listeners may unregister while they are being told.
        for (Object o : new ArrayList(listeners)) {
            final TreeModelListener l = (TreeModelListener) o;
            if (e.getType() == ModelChangeEvent.NODE_CHANGED) {
                // The path ends at the node's parent, which is the root graph for a top-level
                // node, so the index is looked up under that parent.
                final Object[] path = hierarchy.getPath(e.getNode());
                l.treeNodesChanged(new TreeModelEvent(this, path,
                        new int[] {getIndexOfChild(path[path.length - 1], e.getNode())},
                        new Object[] {e.getNode()}));
            } else {
                // Any other change is reported as a change of the whole tree from the root, since
                // a structure event does not say which rows moved.
                l.treeStructureChanged(new TreeModelEvent(this, new Object[] {getRoot()}));
            }
        }
    }
}
