/*
 * Gives a BoxList a cursor type of its own; the stepping itself comes from ObjectList.CellCursor.
 */
package dalrarel.graph.base;

/**
 * A cursor over the boxes of a {@link BoxList}.
 */
public class BoxCursor extends ObjectList.CellCursor {
    BoxCursor(BoxList list) {
        super(list);
    }
}
