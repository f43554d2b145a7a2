/*
 * Keeps nodes in a doubly linked chain of NodeCell objects and tracks its first and last cells but
 * no size. add makes a new cell at the end. unlink detaches a given cell, and linkFirst puts a
 * detached cell back at the start, so a node can be moved to the front without making a new cell.
 * unlink expects a cell of this chain; nothing here checks that.
 */
package dalrarel.graph.base;

/**
 * A doubly linked chain of nodes whose cells can be unlinked and linked again elsewhere.
 */
public class NodeChain {
    private NodeCell first;
    private NodeCell last;

    public NodeCell firstCell() {
        return first;
    }

    public NodeCell lastCell() {
        return last;
    }

    /** Links a new cell for the node at the end; returns it. */
    public NodeCell add(Node v) {
        final NodeCell cell = new NodeCell(v);
        cell.previous = last;
        if (last == null) {
            first = cell;
        } else {
            last.next = cell;
        }
        last = cell;
        return cell;
    }

    /** Links the cell, which is in no chain, at the start. */
    public void linkFirst(NodeCell cell) {
        cell.previous = null;
        cell.next = first;
        if (first == null) {
            last = cell;
        } else {
            first.previous = cell;
        }
        first = cell;
    }

    /** Takes the cell out of this chain. */
    public void unlink(NodeCell cell) {
        if (cell.previous == null) {
            first = cell.next;
        } else {
            cell.previous.next = cell.next;
        }
        if (cell.next == null) {
            last = cell.previous;
        } else {
            cell.next.previous = cell.previous;
        }
        // Clearing both links leaves the cell in no chain, which is the state linkFirst expects.
        cell.previous = cell.next = null;
    }
}
