/*
 * Gives a CellList a cursor type of its own; the stepping comes from ObjectList.CellCursor.
 */
package dalrarel.graph.base;

/**
 * A cursor over the elements of a {@link CellList}.
 */
public class CellCursor extends ObjectList.CellCursor {
    CellCursor(CellList list) {
        super(list);
    }
}
