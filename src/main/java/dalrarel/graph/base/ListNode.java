/*
 * Declares a read-only view of a linked cell: its value and its two neighbours.
 */
package dalrarel.graph.base;

/**
 * A cell of a doubly linked list, seen by its value and its neighbours: a {@link ListCell}.
 */
public interface ListNode {
    Object getValue();

    ListNode next();

    ListNode prev();
}
