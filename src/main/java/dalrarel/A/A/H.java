/*
 * Implementers supply the three long-named methods; the defaults X, V and Y forward to them one to
 * one.
 */
package dalrarel.A.A;

import dalrarel.graph.base.Node;

/**
 * An edge under its short name: the members the short-name files call on a
 * {@link dalrarel.graph.base.Edge}.
 */
public interface H {
    Node source();

    Node target();

    boolean isSelfLoop();

    default Node X() { return source(); }

    default Node V() { return target(); }

    default boolean Y() { return isSelfLoop(); }
}
