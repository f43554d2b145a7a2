/*
 * Orders all nodes so that edges point forward, by an iterative depth-first search. Each node goes
 * to the front of the list when its successors are used up. A set of seen nodes, shared across the
 * starts, makes every node appear exactly once, even when there are cycles.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * Orders the nodes of a graph so that every edge points forward.
 */
public final class TopologicalOrder {
    private TopologicalOrder() {
    }

    /**
     * All nodes, each before its successors: the reversed finishing order of a depth-first search.
     * On a graph with cycles every node still comes once, and only edges closing a cycle point
     * backward.
     */
    public static NodeList compute(Graph graph) {
        final NodeList order = new NodeList();
        final java.util.Set seen = new java.util.HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Set.add is true only for a node not yet seen, which starts a new search.
            if (seen.add(nc.node())) {
                visit(nc.node(), seen, order);
            }
        }
        return order;
    }

    private static void visit(Node v, java.util.Set seen, NodeList order) {
        // iterative, so long chains do not overflow the stack: each entry is a node and its cursor
        final java.util.ArrayDeque stack = new java.util.ArrayDeque();
        // Each entry pairs a node with its successor cursor, so a resumed entry goes on where it
        // stopped.
        stack.push(new Object[]{v, v.successors()});
        while (!stack.isEmpty()) {
            final Object[] top = (Object[]) stack.peek();
            final NodeCursor c = (NodeCursor) top[1];
            // All successors handled: the node is finished, and putting it at the front builds the
            // reversed finishing order.
            if (!c.ok()) {
                stack.pop();
                order.addFirst(top[0]);
                continue;
            }
            final Node w = c.node();
            c.next();
            // A successor seen before is either finished or still on the stack; in the second case
            // the edge closes a cycle and is the one that points backward.
            if (seen.add(w)) {
                stack.push(new Object[]{w, w.successors()});
            }
        }
    }
}
