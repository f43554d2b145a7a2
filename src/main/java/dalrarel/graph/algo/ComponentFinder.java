package dalrarel.graph.algo;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;

/**
 * Graph algorithms.
 */
public final class ComponentFinder {
    private ComponentFinder() {
    }

    /**
     * The layers of a breadth-first search from the start nodes, edge directions aside: layer 0
     * holds the start nodes, layer i the nodes i edges away. Each reached node gets its layer in
     * the map.
     */
    public static NodeList[] bfsLayers(Graph graph, NodeList start, NodeMap layer) {
        final boolean[] seen = new boolean[graph.N()];
        final List layers = new ArrayList();
        NodeList current = new NodeList();
        for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
            if (!seen[nc.node().index()]) {
                seen[nc.node().index()] = true;
                current.add(nc.node());
            }
        }
        while (!current.isEmpty()) {
            final NodeList next = new NodeList();
            for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
                layer.setInt(nc.node(), layers.size());
                for (NodeCursor nb = nc.node().neighbors(); nb.ok(); nb.next()) {
                    if (!seen[nb.node().index()]) {
                        seen[nb.node().index()] = true;
                        next.add(nb.node());
                    }
                }
            }
            layers.add(current);
            current = next;
        }
        return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
    }

    public static NodeList[] computeLayers(Graph graph, NodeList start, NodeMap layer) {
        return bfsLayers(graph, start, layer);
    }
}
