package dalrarel.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * The nesting of a graph's nodes in group nodes, read from the node id, parent id and group flag
 * providers (LayoutDataKeys). The top level is the root, represented by null.
 */
public class GroupHierarchy {
    public static boolean FLAG;
    public static boolean flag;

    private final Graph graph;
    private final Map parents = new HashMap();
    private final Map children = new HashMap();
    private final DataProvider groupFlags;

    public GroupHierarchy(Graph graph) {
        this.graph = graph;
        final DataProvider ids = graph.getDataProvider(LayoutDataKeys.NODE_ID_KEY);
        final DataProvider parentIds = graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY);
        groupFlags = graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
        final Map byId = new HashMap();
        if (ids != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Object id = ids.get(nc.node());
                if (id != null) {
                    byId.put(id, nc.node());
                }
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            final Object parentId = parentIds != null ? parentIds.get(v) : null;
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
        return v != null && groupFlags != null && groupFlags.getBool(v);
    }

    public boolean isGroup(Node v) {
        return isGroupNode(v);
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
        return new NodeList(childList(group));
    }

    public NodeList children(Node group) {
        return getChildren(group);
    }

    public NodeList childrenOf(Node group) {
        return getChildren(group);
    }

    /** Releases what the hierarchy holds. */
    public void dispose() {
        parents.clear();
        children.clear();
    }

    private NodeList childList(Node group) {
        NodeList list = (NodeList) children.get(group);
        if (list == null) {
            list = new NodeList();
            children.put(group, list);
        }
        return list;
    }
}
