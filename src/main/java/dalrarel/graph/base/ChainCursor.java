/*
 * Walks any doubly linked chain without owning it. The first and last elements are read through
 * suppliers, and each step goes through the given successor and predecessor functions. Graph
 * builds its node and edge cursors this way, and the Nodes and Edges subclasses only cast the
 * current element. Opposites instead wraps an edge cursor and maps each edge to its far end, seen
 * from one fixed node.
 */
package dalrarel.graph.base;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * A live cursor over a chain of elements, given by its first and last element and the step
 * forward and back. An element removed while the cursor stands on it keeps its links, so the
 * cursor can still move on.
 */
class ChainCursor implements ObjectCursor {
    /**
     * The suppliers are read again on every toFirst and toLast, so the cursor sees the chain's
     * ends as they are at that moment.
     */
    private final Supplier first;
    private final Supplier last;
    private final UnaryOperator succ;
    private final UnaryOperator pred;
    /**
     * Fixed when the cursor is made; adding or removing elements later does not change it.
     */
    private final int size;
    private Object current;

    ChainCursor(Supplier first, Supplier last, UnaryOperator succ, UnaryOperator pred, int size) {
        this.first = first;
        this.last = last;
        this.succ = succ;
        this.pred = pred;
        this.size = size;
        // Starts on the first element, or off the chain when first gives null for an empty chain.
        this.current = first.get();
    }

    public boolean ok() {
        return current != null;
    }

    public Object current() {
        return current;
    }

    public void next() {
        // Once the cursor has stepped off either end, current stays null and next and prev do
        // nothing; only toFirst or toLast bring it back.
        if (current != null) {
            current = succ.apply(current);
        }
    }

    public void prev() {
        if (current != null) {
            current = pred.apply(current);
        }
    }

    public void toFirst() {
        current = first.get();
    }

    public void toLast() {
        current = last.get();
    }

    public int size() {
        return size;
    }

    /** The node view of a chain of nodes. */
    static class Nodes extends ChainCursor implements NodeCursor {
        Nodes(Supplier first, Supplier last, UnaryOperator succ, UnaryOperator pred, int size) {
            super(first, last, succ, pred, size);
        }

        public Node node() {
            return (Node) super.current();
        }

        public Node current() {
            return node();
        }
    }

    /** The edge view of a chain of edges. */
    static class Edges extends ChainCursor implements EdgeCursor {
        Edges(Supplier first, Supplier last, UnaryOperator succ, UnaryOperator pred, int size) {
            super(first, last, succ, pred, size);
        }

        public Edge edge() {
            return (Edge) super.current();
        }

        public Edge current() {
            return edge();
        }
    }

    /** The nodes at the far end of a chain of edges, seen from one node. */
    static class Opposites implements NodeCursor {
        private final EdgeCursor edges;
        private final Node from;

        Opposites(EdgeCursor edges, Node from) {
            this.edges = edges;
            this.from = from;
        }

        public boolean ok() {
            return edges.ok();
        }

        public Node node() {
            // Returns null once the edge cursor is off its chain; for a self-loop at from,
            // opposite gives from itself.
            return edges.ok() ? edges.edge().opposite(from) : null;
        }

        public void next() {
            edges.next();
        }

        public void prev() {
            edges.prev();
        }

        public void toFirst() {
            edges.toFirst();
        }

        public void toLast() {
            edges.toLast();
        }

        /**
         * Counts edges, so a node reached by two edges is counted twice.
         */
        public int size() {
            return edges.size();
        }
    }
}
