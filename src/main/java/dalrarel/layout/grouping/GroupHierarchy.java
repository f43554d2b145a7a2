/*
 * Builds two maps once in the constructor, child to parent and parent to list of children, and
 * answers every later query from them and from an edge snapshot; after construction only the group
 * flag provider is still read. Parents are looked up through a map from id to node, so a parent id
 * counts only when some node carries the same id. getDescendants, postOrder, commonGroup and
 * crossingEdges all walk these two maps. dispose empties them, after which every node reads as
 * absent and at top level.
 */
package dalrarel.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * The nesting of a graph's nodes in group nodes, read from the node id, parent id and group flag
 * providers (LayoutDataKeys) when the hierarchy is built. The top level is the root, represented
 * by null. The hierarchy keeps the nodes and edges the graph had then, so it still answers while
 * some of them are hidden; an edge that is reconnected later is seen with its new ends.
 */
public class GroupHierarchy {
    public static boolean FLAG;
    public static boolean flag;

    private final Graph graph;
    /**
     * Every node present at build time has an entry here, with top-level nodes mapped to null,
     * which is what contains relies on.
     */
    private final Map parents = new HashMap();
    /**
     * Keyed by parent, with the null key holding the top-level nodes; a node without children may
     * have no entry at all.
     */
    private final Map children = new HashMap();
    private final DataProvider groupFlags;
    private final EdgeList edges;

    public GroupHierarchy(Graph graph) {
        this.graph = graph;
        final DataProvider ids = graph.getDataProvider(LayoutDataKeys.NODE_ID_KEY);
        final DataProvider parentIds = graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY);
        groupFlags = graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
        edges = new EdgeList(graph.edges());
        final Map byId = new HashMap();
        if (ids != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Object id = ids.get(nc.node());
                if (id != null) {
                    // If two nodes share an id, the later one in node order wins, and parent ids
                    // naming that id resolve to it.
                    byId.put(id, nc.node());
                }
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            final Object parentId = parentIds != null ? parentIds.get(v) : null;
            // A parent id that matches no node id, or a graph without ids, puts the node at the
            // top level.
            final Node parent = parentId != null ? (Node) byId.get(parentId) : null;
            parents.put(v, parent);
            childList(parent).add(v);
        }
    }

    /** Whether the graph carries the three grouping providers. */
    public static boolean hasGroups(Graph graph) {
        return graph.getDataProvider(LayoutDataKeys.NODE_ID_KEY) != null
                && graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY) != null
                && graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY) != null;
    }

    public static boolean isApplicable(Graph graph) {
        return hasGroups(graph);
    }

    public static boolean isSupported(Graph graph) {
        return hasGroups(graph);
    }

    /** Whether no node of the graph lies inside another one. */
    public static boolean isFlat(Graph graph) {
        // For example, five nodes that all sit at the top level give five root children and count
        // as flat.
        return !hasGroups(graph) || new GroupHierarchy(graph).getChildren(null).size() == graph.nodeCount();
    }

    public Graph getGraph() {
        return graph;
    }

    /** The root of the hierarchy, which stands for the top level: null. */
    public Node getRoot() {
        return null;
    }

    public Node root() {
        return getRoot();
    }

    public boolean isGroupNode(Node v) {
        // Reads the flag only, so a group node with nothing inside is still a group and also a
        // leaf.
        return v != null && groupFlags != null && groupFlags.getBool(v);
    }

    public boolean isGroup(Node v) {
        return isGroupNode(v);
    }

    /** Whether the node was in the graph when the hierarchy was built. */
    public boolean contains(Node v) {
        return parents.containsKey(v);
    }

    public boolean isGroupMember(Node v) {
        return contains(v);
    }

    /** Whether no node lies inside the node. */
    public boolean isLeaf(Node v) {
        return !children.containsKey(v) || ((NodeList) children.get(v)).isEmpty();
    }

    /** Whether nodes lie inside the node. */
    public boolean isMember(Node v) {
        return !isLeaf(v);
    }

    /** The group node holding the node, or null at the top level. */
    public Node getParent(Node v) {
        return (Node) parents.get(v);
    }

    public Node parent(Node v) {
        return getParent(v);
    }

    public Node parentOf(Node v) {
        return getParent(v);
    }

    /** The nodes directly inside the group, or the top-level nodes for the root. */
    public NodeList getChildren(Node group) {
        // Returns a fresh list, so callers may change it without affecting the hierarchy.
        return new NodeList(childList(group));
    }

    public NodeList children(Node group) {
        return getChildren(group);
    }

    public NodeList childrenOf(Node group) {
        return getChildren(group);
    }

    public NodeList memberChildrenOf(Node group) {
        return getChildren(group);
    }

    /** The nodes inside the group at any depth, each before the ones inside it. */
    public NodeList getDescendants(Node group) {
        // Pre-order: for A holding B holding C, the root gives A, B, C.
        final NodeList result = new NodeList();
        for (NodeCursor nc = getChildren(group).nodes(); nc.ok(); nc.next()) {
            result.add(nc.node());
            result.addAll(getDescendants(nc.node()));
        }
        return result;
    }

    public NodeList membersOf(Node group) {
        return getDescendants(group);
    }

    public NodeList getNodes(Node group) {
        return getDescendants(group);
    }

    /** The nodes inside the group that hold nodes themselves, each after the ones inside it. */
    public NodeList postOrder(Node group) {
        // Leaves are skipped entirely; for A holding B holding C, the root gives B, A, since C is
        // a leaf.
        final NodeList result = new NodeList();
        for (NodeCursor nc = getChildren(group).nodes(); nc.ok(); nc.next()) {
            if (!isLeaf(nc.node())) {
                result.addAll(postOrder(nc.node()));
                result.add(nc.node());
            }
        }
        return result;
    }

    /**
     * The node directly inside the group that holds v, or v itself if it lies directly inside;
     * null if v does not lie inside the group. Every node lies inside the root.
     */
    public Node commonGroup(Node v, Node group) {
        // Walks up from v itself; for the root the result is v's topmost ancestor, or v when it
        // sits at the top level. A null v, or v equal to the group, gives null.
        for (Node w = v; w != null; w = getParent(w)) {
            if (getParent(w) == group) {
                return w;
            }
        }
        return null;
    }

    /** The innermost group that holds both nodes, or null for the root. */
    public Node getLowestCommonAncestor(Node v, Node w) {
        final Set ancestors = new HashSet();
        // Only proper ancestors are collected, so neither v nor w is ever the answer: if v holds
        // w, the result is v's own parent.
        for (Node p = getParent(v); p != null; p = getParent(p)) {
            ancestors.add(p);
        }
        Node p = getParent(w);
        // The first ancestor of w that also encloses v is the innermost shared one; running off
        // the top gives null, the root.
        while (p != null && !ancestors.contains(p)) {
            p = getParent(p);
        }
        return p;
    }

    /** The edges that enter the group: their targets lie inside it, their sources do not. */
    public EdgeList getEdgesGoingIn(Node group) {
        return crossingEdges(group, true);
    }

    /** The edges that leave the group: their sources lie inside it, their targets do not. */
    public EdgeList getEdgesGoingOut(Node group) {
        return crossingEdges(group, false);
    }

    public EdgeList getInEdges(Node group) {
        return getEdgesGoingIn(group);
    }

    public EdgeList getOutEdges(Node group) {
        return getEdgesGoingOut(group);
    }

    /** The edges that enter the group, named from their outer ends: see {@link #getEdgesGoingIn}. */
    public EdgeList outEdges(Node group) {
        return getEdgesGoingIn(group);
    }

    /** The edges that leave the group, named from their outer ends: see {@link #getEdgesGoingOut}. */
    public EdgeList inEdges(Node group) {
        return getEdgesGoingOut(group);
    }

    /** Releases what the hierarchy holds. */
    public void dispose() {
        parents.clear();
        children.clear();
        // Only the maps and the edge snapshot are emptied; the graph and the group flag provider
        // stay referenced.
        edges.clear();
    }

    public void release() {
        dispose();
    }

    public void close() {
        dispose();
    }

    private EdgeList crossingEdges(Node group, boolean in) {
        final EdgeList result = new EdgeList();
        // Uses the edge snapshot from construction, but each edge's current ends.
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final Node inner = in ? e.target() : e.source();
            final Node outer = in ? e.source() : e.target();
            // For the root no edge qualifies, since commonGroup finds every node inside the root.
            if (commonGroup(inner, group) != null && commonGroup(outer, group) == null) {
                result.add(e);
            }
        }
        return result;
    }

    private NodeList childList(Node group) {
        NodeList list = (NodeList) children.get(group);
        if (list == null) {
            list = new NodeList();
            // Storing the new list makes the caller's additions stick, which the constructor
            // relies on to fill the child lists.
            children.put(group, list);
        }
        return list;
    }
}
