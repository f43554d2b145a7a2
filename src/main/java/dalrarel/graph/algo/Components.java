package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;

/**
 * Graph algorithms.
 */
public final class Components {
    private Components() {
    }

    /**
     * Writes each node's component number (0, 1, ...) into the map, edge directions aside;
     * returns the number of components.
     */
    public static int connectedComponents(Graph graph, NodeMap component) {
        final java.util.Set seen = new java.util.HashSet();
        int count = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!seen.add(nc.node())) {
                continue;
            }
            final NodeList queue = new NodeList(nc.node());
            while (!queue.isEmpty()) {
                final Node v = queue.popNode();
                component.setInt(v, count);
                for (NodeCursor n = v.neighbors(); n.ok(); n.next()) {
                    if (seen.add(n.node())) {
                        queue.add(n.node());
                    }
                }
            }
            count++;
        }
        return count;
    }

    /** The connected components, each a list of its nodes in graph order. */
    public static NodeList[] connectedComponents(Graph graph) {
        final NodeMap component = graph.createNodeMap();
        final NodeList[] result = new NodeList[connectedComponents(graph, component)];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NodeList();
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            result[component.getInt(nc.node())].add(nc.node());
        }
        graph.disposeNodeMap(component);
        return result;
    }
}
