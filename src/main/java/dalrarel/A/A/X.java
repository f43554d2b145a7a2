/*
 * Node list with short names; each constructor and method forwards to the inherited one.
 */
package dalrarel.A.A;

import java.util.Collection;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/** A node list under its short name. */
public class X extends NodeList {
    public X() {
    }

    /**
     * Needs a Node at run time, as the next constructor needs a NodeCursor; otherwise the cast
     * throws ClassCastException.
     */
    public X(Y v) {
        super((Node) v);
    }

    public X(E c) {
        super((NodeCursor) c);
    }

    public X(Collection c) {
        super(c);
    }

    public NodeCursor à() { return nodes(); }

    public Node ß() { return firstNode(); }

    public void A(Cursor c) { addAll(c); }
}
