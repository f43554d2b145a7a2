/*
 * Gives the edge list short-named methods, each forwarding to one inherited call.
 */
package dalrarel.A.A;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;

/** An edge list under its short name. */
public class A extends EdgeList {
    public A() {
    }

    /**
     * The argument must be an Edge at run time, or the cast throws ClassCastException.
     */
    public A(H e) {
        super((Edge) e);
    }

    public EdgeCursor Ý() { return edges(); }

    public Edge Ü() { return first(); }

    public Edge Û() { return last(); }

    public void K(H e) { add(e); }

    public void A(Cursor c) { addAll(c); }
}
