/*
 * Labels connected components while treating marked nodes as absent. B searches from each
 * unreached unmarked node and writes one component number into every node it reaches. A calls B
 * and then turns those numbers into component sizes in the same map.
 */
package dalrarel.A.F;

import dalrarel.A.A.I;
import dalrarel.A.A.K;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/** Connected components of the graph without the nodes a provider marks. */
public final class c {
    private c() {
    }

    /**
     * Writes the index of each unmarked node's component, from 0, and -1 for the marked nodes;
     * returns the number of components.
     */
    public static int B(Graph graph, K marked, I index) {
        int count = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Every node starts at -1, so marked nodes keep it.
            index.setInt(nc.node(), -1);
        }
        final java.util.Set seen = new java.util.HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Skips marked nodes and nodes an earlier search reached; a set add that returns false
            // means the node was already seen.
            if (marked.getBool(nc.node()) || !seen.add(nc.node())) {
                continue;
            }
            final NodeList queue = new NodeList(nc.node());
            while (!queue.isEmpty()) {
                final Node v = queue.pop();
                index.setInt(v, count);
                for (NodeCursor wc = v.neighbors(); wc.ok(); wc.next()) {
                    // Nodes are marked seen when queued, not when taken, so none enters the queue
                    // twice.
                    if (!marked.getBool(wc.node()) && seen.add(wc.node())) {
                        queue.add(wc.node());
                    }
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Writes the size of each unmarked node's component, and -1 for the marked nodes; returns the
     * number of components.
     */
    public static int A(Graph graph, K marked, I sizes) {
        final int count = B(graph, marked, sizes);
        final int[] size = new int[count];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Example: component 0 with three nodes and component 1 with one node give size {3,
            // 1}, and each node of component 0 then gets 3.
            if (sizes.getInt(nc.node()) >= 0) {
                size[sizes.getInt(nc.node())]++;
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (sizes.getInt(nc.node()) >= 0) {
                // Each node's number is read before it is overwritten, and each node is visited
                // once, so no size is mistaken for a number.
                sizes.setInt(nc.node(), size[sizes.getInt(nc.node())]);
            }
        }
        return count;
    }
}
