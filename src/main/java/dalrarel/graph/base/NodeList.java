/*
 * Narrows ObjectList to nodes. The node accessors and the overrides of pop, first, last and their
 * kin cast what ObjectList returns to Node, so an element that is not a node fails with
 * ClassCastException when it is read, not when it is added. Its cursor is the list's cell cursor,
 * with the current element typed as Node. Unlike ObjectList, which compares by identity, two node
 * lists are equal when they hold the same nodes in the same order.
 */
package dalrarel.graph.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends ObjectList {
    public NodeList() {
    }

    public NodeList(Node v) {
        add(v);
    }

    public NodeList(Node[] nodes) {
        super(nodes);
    }

    public NodeList(NodeCursor c) {
        super(c);
    }

    public NodeList(Collection c) {
        super(c);
    }

    public NodeList(Iterator it) {
        super(it);
    }

    /** An empty list; the capacity is only a hint. */
    public NodeList(int capacity) {
    }

    public NodeCursor nodes() {
        return new Cursor(this);
    }

    public NodeCursor cursor() {
        return nodes();
    }

    public Node firstNode() {
        return first();
    }

    public Node lastNode() {
        return last();
    }

    public Node popNode() {
        return pop();
    }

    public void addNode(Node v) {
        add(v);
    }

    public Node[] toNodeArray() {
        // An array of exactly size() elements is filled and returned by toArray itself, which is
        // why the cast to Node[] holds.
        return (Node[]) toArray(new Node[size()]);
    }

    public Node[] toArray() {
        return toNodeArray();
    }

    public Node pop() {
        return (Node) super.pop();
    }

    public Node removeFirst() {
        return (Node) super.removeFirst();
    }

    public Node popLast() {
        return (Node) super.popLast();
    }

    public Node removeLast() {
        return (Node) super.removeLast();
    }

    public Node first() {
        return (Node) super.first();
    }

    public Node last() {
        return (Node) super.last();
    }

    /** The node view of a list cursor. */
    static class Cursor extends CellCursor implements NodeCursor {
        Cursor(ObjectList list) {
            super(list);
        }

        public Node node() {
            return (Node) super.current();
        }

        public Node current() {
            return node();
        }
    }

    public NodeCursor nodeCursor() {
        return nodes();
    }

    /** Equal to a node list holding the same nodes in the same order, as lists are. */
    public boolean equals(Object o) {
        // Both lists are copied to arrays first, so comparing costs time and space linear in their
        // sizes; hashCode hashes the same array, so equal lists get equal hashes.
        return o instanceof NodeList && java.util.Arrays.equals(toArray(), ((NodeList) o).toArray());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(toArray());
    }
}
