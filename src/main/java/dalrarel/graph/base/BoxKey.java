/*
 * Holds the list cell a box went into, so that BoxList can read the box back without a search.
 */
package dalrarel.graph.base;

/**
 * Finds an element of a {@link BoxList} again: the cell it was appended in.
 */
public class BoxKey {
    final ListCell cell;

    BoxKey(ListCell cell) {
        this.cell = cell;
    }
}
