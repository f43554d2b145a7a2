/*
 * Types an ElementList as holding edges. Its cursors, cells and removal methods cast to Edge, and
 * many of its methods are aliases of first, last, pop and popLast. Its cells are EdgeListCells
 * because createCell is overridden, and normalize orders the edges by their position in the graph.
 */
package dalrarel.graph.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends ElementList {
    public EdgeList() {
    }

    public EdgeList(Edge e) {
        add(e);
    }

    public EdgeList(Edge[] edges) {
        super(edges);
    }

    public EdgeList(EdgeCursor c) {
        super(c);
    }

    public EdgeList(Collection c) {
        super(c);
    }

    public EdgeList(Iterator it) {
        super(it);
    }

    /** An empty list; the capacity is only a hint. */
    public EdgeList(int capacity) {
    }

    public EdgeCursor edges() {
        return new Cursor(this);
    }

    public EdgeCursor cursor() {
        return edges();
    }

    public Edge firstEdge() {
        return first();
    }

    public Edge lastEdge() {
        return last();
    }

    public Edge popEdge() {
        return pop();
    }

    public Edge[] toEdgeArray() {
        return (Edge[]) toArray(new Edge[size()]);
    }

    public Edge[] toArray() {
        return toEdgeArray();
    }

    public Edge pop() {
        return (Edge) super.pop();
    }

    public Edge removeFirst() {
        return (Edge) super.removeFirst();
    }

    public Edge popLast() {
        return (Edge) super.popLast();
    }

    public Edge removeLast() {
        return (Edge) super.removeLast();
    }

    public Edge first() {
        return (Edge) super.first();
    }

    public Edge last() {
        return (Edge) super.last();
    }

    /** The edge view of a list cursor. */
    static class Cursor extends CellCursor implements EdgeCursor {
        Cursor(ObjectList list) {
            super(list);
        }

        public Edge edge() {
            return (Edge) super.current();
        }

        public Edge current() {
            return edge();
        }
    }

    public EdgeCursor edgeCursor() {
        return edges();
    }

    /** The edges of the cursor that the provider marks true. */
    public EdgeList(EdgeCursor c, DataProvider marked) {
        // Starts with toFirst, so the cursor's earlier position does not matter, and leaves the
        // cursor off the end; the provider is asked once per edge, and kept edges stay in cursor
        // order.
        for (c.toFirst(); c.ok(); c.next()) {
            if (marked.getBool(c.edge())) {
                add(c.edge());
            }
        }
    }

    protected ListCell createCell(Object o) {
        // Every cell this list makes is an EdgeListCell, which is what lets firstCell cast the
        // cell it gets.
        return new EdgeListCell(o);
    }

    public EdgeListCell firstCell() {
        return (EdgeListCell) super.firstCell();
    }

    public Edge pollLast() {
        return popLast();
    }

    public boolean addEdge(Edge e) {
        return add(e);
    }

    public void prepend(Edge e) {
        addFirst(e);
    }

    /** Puts the edges in the order of their graph. */
    public void normalize() {
        // Sorts by Edge.index: edges with indices 5, 2 and 7 come out as 2, 5, 7. This matches the
        // graph's order only while all of the edges are in the graph.
        sort((a, b) -> Integer.compare(((Edge) a).index(), ((Edge) b).index()));
    }
}
