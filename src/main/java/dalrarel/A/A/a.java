/*
 * Object list with short names that forward to the inherited list calls, adding only a cast on
 * K().
 */
package dalrarel.A.A;

import java.util.Collection;

import dalrarel.A.J.T;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.ObjectList;

/** A list under its short name. */
public class a extends ObjectList {
    public a() {
    }

    public a(Collection c) {
        super(c);
    }

    public Object Ò() { return first(); }

    public Object Ô() { return last(); }

    public ListCell Ø() { return firstCell(); }

    public ListCell Ó() { return lastCell(); }

    /**
     * The A overload is picked by the argument's static type: a ListCell removes that cell, while
     * an ObjectList (next) splices the other list in.
     */
    public Object A(ListCell c) { return removeCell(c); }

    public void A(ObjectList other) { splice(other); }

    public ListCell K(Object o) { return addLast(o); }

    /** A cursor over the points of this list. */
    public T K() { return (T) cursor(); }
}
