/*
 * Extends ObjectList with a way to keep the cell an element went into, and with a cursor typed as
 * ElementCursor; every constructor hands its input on to ObjectList.
 */
package dalrarel.graph.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of graph elements or other objects, whose cells can be held to remove them directly.
 */
public class ElementList extends ObjectList {
    public ElementList() {
    }

    public ElementList(Collection c) {
        super(c);
    }

    public ElementList(Iterator it) {
        super(it);
    }

    public ElementList(Object[] items) {
        super(items);
    }

    public ElementList(Cursor c) {
        super(c);
    }

    public ElementCursor elementCursor() {
        return new Elements(this);
    }

    public ListCell addCell(Object o) {
        // Returns the cell that addLast made rather than a flag, so the caller can keep the cell
        // and reach the element later without a search.
        return addLast(o);
    }

    /** The element view of a list cursor. */
    static class Elements extends CellCursor implements ElementCursor {
        Elements(ObjectList list) {
            super(list);
        }
    }
}
