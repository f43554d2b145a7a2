/*
 * Orders nodes by an integer degree that may change while they are queued, smallest first, with
 * the graph index breaking ties. The current degree of each queued node is kept in a map. A sorted
 * set orders the nodes by reading that map through its comparator, so the set and the map must
 * always change together.
 */
package dalrarel.graph.util.queue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;

/**
 * A priority queue of nodes keyed by a degree that can be changed; ties go to the node that
 * comes first in its graph.
 */
public class NodeDegreeQueue {
    /**
     * Has an entry for exactly the queued nodes; contains reads it, and pollMin removes the entry
     * together with the node.
     */
    private final Map degrees = new HashMap();
    /**
     * The comparator reads the current degrees, so a node's degree must never change while the
     * node is in the set, or the set can no longer find it.
     */
    private final TreeSet queue = new TreeSet((a, b) -> {
        final int c = Integer.compare(getDegree((Node) a), getDegree((Node) b));
        return c != 0 ? c : Integer.compare(((Node) a).index(), ((Node) b).index());
    });

    public NodeDegreeQueue(Graph graph) {
    }

    public void add(Node v, int degree) {
        // The node is taken out under its old degree before the degree is replaced; removing it
        // after the change would search the set with the new key and miss it.
        if (contains(v)) {
            queue.remove(v);
        }
        degrees.put(v, Integer.valueOf(degree));
        // Example: nodes a (index 0) and b (index 1), both at degree 3, are ordered a then b;
        // setting b to 2 moves it ahead of a.
        queue.add(v);
    }

    public boolean contains(Node v) {
        return degrees.containsKey(v);
    }

    public int getDegree(Node v) {
        // A node not in the queue has no entry, so unboxing the null throws NullPointerException.
        return ((Integer) degrees.get(v)).intValue();
    }

    public void setDegree(Node v, int degree) {
        add(v, degree);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int minDegree() {
        // Throws NoSuchElementException when the queue is empty.
        return getDegree((Node) queue.first());
    }

    /** Takes the node of the smallest degree out of the queue. */
    public Node pollMin() {
        // On an empty queue pollFirst gives null, removing null from the map changes nothing, and
        // null is returned.
        final Node v = (Node) queue.pollFirst();
        degrees.remove(v);
        return v;
    }
}
