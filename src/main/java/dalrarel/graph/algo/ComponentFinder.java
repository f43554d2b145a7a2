/*
 * Breadth-first layering, ranking and a greedy independent set over a graph's nodes. find does the
 * layering, while bfsLayers, computeLayers, collectComponents and components are thin wrappers
 * that fix the direction or supply a node map; assignRanks ranks every node, also those no start
 * node reaches.
 */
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
        // Every start node counts as seen from the outset, so none is added again to a later
        // layer.
        final java.util.Set seen = new java.util.HashSet(start);
        NodeList layer = new NodeList(start);
        // Stops when a layer adds nothing new; an empty start gives an empty array.
        while (!layer.isEmpty()) {
            final NodeList next = new NodeList();
            for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
                // result.size() is the index of the layer being expanded, as the layer is appended
                // only afterwards. Example: the undirected path a-b-c from {a} gives layers [a],
                // [b], [c] and ranks 0, 1, 2.
                layers.setInt(nc.node(), result.size());
                // When directed only out-edges lead on, so from a with an edge b→a nothing is
                // reached; a self-loop leads back to a seen node.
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

    /**
     * Ranks the nodes by breadth-first search along out-edges from all start nodes at once: the
     * start nodes get rank 0, each other node one more than the node it is first reached from. A
     * node that no start node reaches starts a search of its own at rank 0. Writes the ranks into
     * the map and returns the nodes of each rank.
     */
    public static NodeList[] assignRanks(Graph graph, NodeList startNodes, NodeMap rank) {
        final java.util.List layers = new java.util.ArrayList();
        final java.util.Set seen = new java.util.HashSet();
        final NodeList queue = new NodeList();
        // Duplicate start nodes are ranked and queued once.
        for (NodeCursor nc = startNodes.nodes(); nc.ok(); nc.next()) {
            if (seen.add(nc.node())) {
                rank.setInt(nc.node(), 0);
                queue.add(nc.node());
            }
        }
        // The graph cursor moves only while the queue is empty, seeding one unseen node at rank 0
        // at a time. Example with edges a→b and b→c, node order a, b, c, d and start {b}: b gets
        // 0, c gets 1, then a and d get 0 each, giving [b, a, d] and [c].
        for (NodeCursor all = graph.nodes(); !queue.isEmpty() || all.ok(); ) {
            if (queue.isEmpty()) {
                if (seen.add(all.node())) {
                    rank.setInt(all.node(), 0);
                    queue.add(all.node());
                }
                all.next();
                continue;
            }
            final Node v = queue.popNode();
            final int r = rank.getInt(v);
            if (layers.size() == r) {
                layers.add(new NodeList());
            }
            ((NodeList) layers.get(r)).add(v);
            for (NodeCursor s = v.successors(); s.ok(); s.next()) {
                if (seen.add(s.node())) {
                    // A node keeps the rank it got when first reached; a later seed that leads to
                    // it changes nothing.
                    rank.setInt(s.node(), r + 1);
                    queue.add(s.node());
                }
            }
        }
        return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
    }

    /** The breadth-first layers along out-edges from the start nodes: see {@link #find}. */
    public static NodeList[] collectComponents(Graph graph, NodeList start, NodeMap layer) {
        return find(graph, start, true, layer);
    }

    /** Nodes no two of which are adjacent, taken in node order: each unless a neighbour is taken. */
    public static NodeList findComponentNodes(Graph graph) {
        final NodeList result = new NodeList();
        final java.util.Set taken = new java.util.HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            boolean free = true;
            // The scan stops at the first taken neighbour. Example: the path a-b-c in node order
            // takes a, skips b and takes c.
            for (NodeCursor n = nc.node().neighbors(); n.ok() && free; n.next()) {
                free = !taken.contains(n.node());
            }
            if (free) {
                taken.add(nc.node());
                result.add(nc.node());
            }
        }
        return result;
    }

    /** The undirected breadth-first layers from the start nodes, an ancestor's before its descendants'. */
    public static NodeList[] components(Graph graph, NodeList start) {
        // The map only receives the layers and is then dropped; only the lists come back.
        return bfsLayers(graph, start, dalrarel.graph.util.DataProviderFactory.createNodeMap());
    }
}
