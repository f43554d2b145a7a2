/*
 * An ObjectList whose cursor method returns its cell cursor typed as a PortPointCursor; elements
 * and links behave as in ObjectList.
 */
package dalrarel.graph.base;

import java.util.Collection;

/**
 * A list of points, port points among them.
 */
public class PortPointList extends ObjectList {
    public PortPointList() {
    }

    public PortPointList(Collection c) {
        super(c);
    }

    public PortPointCursor cursor() {
        return new Cursor(this);
    }

    static class Cursor extends CellCursor implements PortPointCursor {
        Cursor(ObjectList list) {
            super(list);
        }
    }
}
