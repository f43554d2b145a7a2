package dalrarel.graph.algo;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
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
     * Breadth-first layers from the start nodes: layer 0 holds them, layer i the nodes i edges
     * away, along out-edges only when directed. Each reached node gets its layer in the map.
     */
    public static NodeList[] find(Graph graph, NodeList start, boolean directed, NodeMap layers) {
        final List result = new ArrayList();
        final java.util.Set seen = new java.util.HashSet(start);
        NodeList layer = new NodeList(start);
        while (!layer.isEmpty()) {
            final NodeList next = new NodeList();
            for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
                layers.setInt(nc.node(), result.size());
                for (EdgeCursor ec = directed ? nc.node().outEdges() : nc.node().edges(); ec.ok(); ec.next()) {
                    final Node w = ec.edge().opposite(nc.node());
                    if (seen.add(w)) {
                        next.add(w);
                    }
                }
            }
            result.add(layer);
            layer = next;
        }
        return (NodeList[]) result.toArray(new NodeList[result.size()]);
    }

    /** The undirected breadth-first layers from the start nodes: see {@link #find}. */
    public static NodeList[] bfsLayers(Graph graph, NodeList start, NodeMap layer) {
        return find(graph, start, false, layer);
    }

    public static NodeList[] computeLayers(Graph graph, NodeList start, NodeMap layer) {
        return bfsLayers(graph, start, layer);
    }
}
