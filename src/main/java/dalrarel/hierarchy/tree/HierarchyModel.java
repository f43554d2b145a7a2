/*
 * Keeps the nesting of nodes over a root graph and its child graphs. Two maps record grouping,
 * from node to group inside one graph. Two more record folders, from folder to child graph and
 * back. getParentNode combines them into one parent relation that every query walks upward.
 * moveNodes changes graph membership and grouping together. Each change, and each node created in
 * or removed from a watched graph, is sent to the listeners. A static registry maps every graph of
 * a model back to that model, which is how forGraph finds the model from a node's graph.
 */
package dalrarel.hierarchy.tree;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.GraphEvent;
import dalrarel.graph.base.GraphListener;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.selection.Graph2DView;

/**
 * Nested graphs under one root graph. The children of a group node are in the group's graph; the
 * children of a folder node are in a graph of their own, the folder's child graph. A node's parent
 * is its group, else the folder whose child graph holds it, else null (top level of the root
 * graph). Listeners hear each change as a {@link ModelChangeEvent}, also each node created in or
 * removed from the root graph or a child graph.
 */
public class HierarchyModel {
    /** Hears the changes of a hierarchy model. */
    public interface Listener {
        void modelChanged(ModelChangeEvent e);
    }

    /**
     * The WeakHashMap holds its keys weakly. The values are WeakReferences because a model holds
     * its root graph, and a strong model value would keep its own key reachable, so the entry
     * would never be dropped.
     */
    private static final Map MODELS = new WeakHashMap();

    private final Graph root;
    /** The group of each grouped node. */
    private final Map groups = new HashMap();
    /**
     * Membership in this set, not in groups, decides isGroup; a group with no members is still a
     * group.
     */
    private final Set groupNodes = new HashSet();
    /** The child graph of each folder, and the folder of each child graph. */
    private final Map childGraphs = new HashMap();
    /**
     * Lets getParentNode find the parent of a node in a child graph with one lookup; it must stay
     * the inverse of childGraphs.
     */
    private final Map folders = new HashMap();
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private final List listeners = new ArrayList();
    /** Tells the listeners of each node created in or removed from a graph of the model. */
    private final GraphListener graphListener = new GraphListener() {
        public void onGraphEvent(GraphEvent e) {
            // Only node creation and node removal, after the fact, are passed on; other graph
            // events are ignored.
            if (e.getType() == GraphEvent.NODE_CREATION || e.getType() == GraphEvent.POST_NODE_REMOVAL) {
                fireModelChanged(new ModelChangeEvent(HierarchyModel.this,
                        ModelChangeEvent.STRUCTURE_CHANGED, e.getGraph(), (Node) e.getData()));
            }
        }
    };

    public HierarchyModel(Graph root) {
        this.root = root;
        // Registers the root so forGraph(root) returns this model; a second model built on the
        // same root replaces this one in the registry.
        MODELS.put(root, new WeakReference(this));
        root.addGraphListener(graphListener);
    }

    /** The model that holds the graph, or null. */
    public static HierarchyModel forGraph(Graph graph) {
        final WeakReference ref = (WeakReference) MODELS.get(graph);
        // Null both when the graph was never registered and when its model has been collected.
        return ref == null ? null : (HierarchyModel) ref.get();
    }

    public Graph getRootGraph() {
        return root;
    }

    /** Creates a group node in the graph. */
    public Node createGroupNode(Graph graph) {
        // The group is only recorded in groupNodes; its members join later through moveNodes,
        // which files them in groups.
        final Node group = graph.createNode();
        groupNodes.add(group);
        fireModelChanged(new ModelChangeEvent(this, ModelChangeEvent.STRUCTURE_CHANGED, graph, group));
        return group;
    }

    /** Creates a folder node in the graph, whose children live in the given child graph. */
    public Node createFolderNode(Graph graph, Graph childGraph) {
        final Node folder = graph.createNode();
        childGraphs.put(folder, childGraph);
        folders.put(childGraph, folder);
        // The child graph is registered and watched like the root, so forGraph and node-creation
        // events work for its nodes too.
        MODELS.put(childGraph, new WeakReference(this));
        childGraph.addGraphListener(graphListener);
        fireModelChanged(new ModelChangeEvent(this, ModelChangeEvent.STRUCTURE_CHANGED, graph, folder));
        return folder;
    }

    public boolean isGroup(Node n) {
        return groupNodes.contains(n);
    }

    public boolean hasChildGraph(Node n) {
        return childGraphs.containsKey(n);
    }

    /** Whether the node holds children of its own: a group or a node with a child graph. */
    public boolean isFolder(Node n) {
        return isGroup(n) || hasChildGraph(n);
    }

    public Graph getChildGraph(Node n) {
        return (Graph) childGraphs.get(n);
    }

    public Node getParentNode(Node n) {
        final Node group = (Node) groups.get(n);
        // A grouping wins over the folder of the node's graph; a node at the top of the root graph
        // has no entry in either map and gets null.
        return group != null ? group : (Node) folders.get(n.getGraph());
    }

    public Node parentOf(Node n) {
        return getParentNode(n);
    }

    /** Whether the node has a parent. */
    public boolean isNested(Node n) {
        return getParentNode(n) != null;
    }

    /** Whether the node lies inside the ancestor, at any depth. */
    public boolean contains(Node ancestor, Node n) {
        // Walks up the parent chain; the node is not its own ancestor, so contains(n, n) is false.
        for (Node p = getParentNode(n); p != null; p = getParentNode(p)) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The root graph and the ancestors of the node, from the top down. */
    public Object[] getPath(Node n) {
        final ObjectList path = new ObjectList();
        // Example: a node in group G, where G lies in folder F's child graph, gives [root, F, G];
        // the node itself is not in the path, which is the tree path of its parent row.
        for (Node p = getParentNode(n); p != null; p = getParentNode(p)) {
            path.addFirst(p);
        }
        path.addFirst(root);
        return path.toArray();
    }

    /** The children of the node, in the order of their graph; null stands for the root graph. */
    public NodeList getChildNodes(Node n) {
        // Group members live in the group's own graph and folder children in the folder's child
        // graph, so those are the graphs scanned. Each call scans that whole graph and keeps only
        // the nodes whose parent is n.
        final Graph graph = n == null ? root : hasChildGraph(n) ? getChildGraph(n) : n.getGraph();
        final NodeList children = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // With n null this keeps the ungrouped nodes of the root graph.
            if (getParentNode(nc.node()) == n) {
                children.add(nc.node());
            }
        }
        return children;
    }

    public NodeCursor childrenOf(Node n) {
        return getChildNodes(n).nodes();
    }

    /**
     * The nodes of the graph and of the child graphs nested in it; only those with a child graph if
     * asked.
     */
    public NodeList getNodeList(Graph graph, boolean childGraphsOnly) {
        final NodeList result = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            // Pre-order: each node comes before the nodes of its child graph, and the recursion
            // goes through every child graph even when only folders are kept.
            if (!childGraphsOnly || hasChildGraph(n)) {
                result.add(n);
            }
            if (hasChildGraph(n)) {
                result.addAll(getNodeList(getChildGraph(n), childGraphsOnly));
            }
        }
        return result;
    }

    /** All nodes of the hierarchy. */
    public Iterator getNodeIterator() {
        return getNodeList(root, false).iterator();
    }

    /**
     * Moves the nodes into the group or folder, or to the top level of the root graph (null).
     * A node that changes graphs takes its realizer and its group's members along; edges whose ends
     * end up in different graphs are removed.
     */
    public void moveNodes(NodeList nodes, Node target) {
        // The target graph is chosen the same way as in getChildNodes, so moved nodes land where
        // getChildNodes(target) will look for them.
        final Graph graph = target == null ? root : hasChildGraph(target) ? getChildGraph(target)
                : target.getGraph();
        final EdgeList edges = new EdgeList();
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            // isGroup(null) is false, so a move to the top level also clears any grouping.
            if (isGroup(target)) {
                groups.put(nc.node(), target);
            } else {
                groups.remove(nc.node());
            }
            moveToGraph(nc.node(), graph, edges);
        }
        // Reinsertion waits until every node has moved, so an edge between two moved nodes comes
        // back once both of its ends share the new graph.
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final Graph g = e.source().getGraph();
            // An edge can be listed once from each moved end; the getGraph check reinserts it only
            // the first time, and an edge whose ends are still apart stays out.
            if (e.getGraph() == null && g == e.target().getGraph()) {
                g.reInsertEdge(e);
            }
        }
        fireModelChanged(new ModelChangeEvent(this, ModelChangeEvent.STRUCTURE_CHANGED, graph, target));
    }

    private void moveToGraph(Node n, Graph graph, EdgeList edges) {
        final Graph old = n.getGraph();
        // A node already in the target graph keeps its edges and members; only its grouping, set
        // by the caller, changes.
        if (old == graph) {
            return;
        }
        // Members are read before the removal, because getChildNodes looks in the node's current
        // graph.
        final NodeList members = isGroup(n) ? getChildNodes(n) : new NodeList();
        // Edges are taken while the node is still in its old graph, so that moveNodes can put back
        // those whose ends meet again.
        edges.addAll(n.edges());
        old.removeNode(n);
        // handed over while the node is in neither view, so no listener hears of a new realizer
        if (old instanceof Graph2DView && graph instanceof Graph2DView) {
            ((Graph2DView) graph).setRealizer(n, ((Graph2DView) old).getRealizer(n));
        }
        graph.reInsertNode(n);
        for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
            // Members follow their group into the same graph and keep their groups entry, so they
            // stay members; nested groups carry their own members along through this recursion.
            moveToGraph(nc.node(), graph, edges);
        }
    }

    /** Whether each node hides its children from its graph: true for folders. */
    public DataProvider getVisibilityProvider() {
        return new ObjectDataProvider() {
            public Object get(Object n) {
                // Read through getBool, folders give true and all other nodes give false.
                return Boolean.valueOf(hasChildGraph((Node) n));
            }
        };
    }

    /** The label text of each node of a view. */
    public DataProvider getLabelProvider() {
        return new ObjectDataProvider() {
            public Object get(Object n) {
                final Graph g = ((Node) n).getGraph();
                // Nodes outside a view have no realizer and read as null.
                return g instanceof Graph2DView ? ((Graph2DView) g).getRealizer((Node) n).getLabelText() : null;
            }
        };
    }

    /** The innermost group or folder that holds both ends of each edge, or null. */
    public DataProvider getEdgeProvider() {
        return new ObjectDataProvider() {
            public Object get(Object e) {
                // Example: for an edge from a member of group G to G itself, G does not contain
                // itself, so the search goes on to G's parent; an edge between two top-level nodes
                // reads null.
                for (Node p = getParentNode(((Edge) e).source()); p != null; p = getParentNode(p)) {
                    if (contains(p, ((Edge) e).target())) {
                        return p;
                    }
                }
                return null;
            }
        };
    }

    public void addModelListener(Listener l) {
        listeners.add(l);
    }

    public void removeModelListener(Listener l) {
        listeners.remove(l);
    }

    public void fireModelChanged(ModelChangeEvent e) {
        // A copy is iterated, so a listener may add or remove listeners while an event is being
        // sent.
        for (Object l : new ArrayList(listeners)) {
            ((Listener) l).modelChanged(e);
        }
    }
}
